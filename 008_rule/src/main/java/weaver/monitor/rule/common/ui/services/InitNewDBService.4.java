package weaver.monitor.rule.common.ui.services;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.bean.DbSslProp;
import weaver.monitor.rule.common.ui.bean.SqlFilelog;
import weaver.monitor.rule.common.ui.constant.SqlScriptTypeEnum;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Builds Druid data sources for the init databases and gathers the .sql scripts under the
 * data-init directories. For some database types it can first copy scripts over from a related
 * type's directory.
 */
public class InitNewDBService extends InstallBaseService{

    /**
     * Static, so every instance and thread shares it. It counts every script attempted by
     * runSqlFile and is never reset here.
     */
    private static AtomicInteger current =  new AtomicInteger(0);

    /**
     * The stored connection record supplies the host, port, instance and type. The database name,
     * account and password come from the arguments. The dbType argument only picks the validation
     * query.
     */
    public DruidDataSource getDataSource(String dbName, String dbId, String taskId, String dbType){
        ConnectionDb connectionDb = ConnectionDbManager.getInstance().queryById(dbId);
        connectionDb.setDbName(dbName);
        connectionDb.setAccount( getUserName(dbName, taskId, connectionDb.getDbType(), true));
        connectionDb.setPassword(getPassWordByDB(dbName, taskId));
        Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(connectionDb.getDbType(),connectionDb.getIp(), String.valueOf(connectionDb.getPort()), connectionDb.getDbName(), connectionDb.getDbInstance());
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setDriverClassName(urlAndDriver.get("driver"));
        dataSource.setUrl(urlAndDriver.get("url"));
        dataSource.setUsername(connectionDb.getAccount());
        dataSource.setPassword(connectionDb.getPassword());
        dataSource.setValidationQuery(DBTypeEnum.getValidationQuery(dbType));
        // 10s
        dataSource.setMaxWait(10000L);
        if (JdbcUtil.isOpenDbSSL()) {
            setDataSourceSsl(dataSource);
        }
        return dataSource;
    }

    public void setDataSourceSsl(DruidDataSource dataSource) {
        Properties properties = new Properties();
        DbSslProp dbSslProp = JdbcUtil.getDbSslProp();
        properties.setProperty("dbSslProp", dbSslProp.getSslMode());
        properties.setProperty("trustCertificateKeyStoreType", dbSslProp.getKeyStoreType());
        properties.setProperty("trustCertificateKeyStoreUrl", dbSslProp.getKeyStorPath());
        properties.setProperty("trustCertificateKeyStorePassword", dbSslProp.getKeyStorePassword());
    }

    /**
     * Runs the scripts in list order and reports progress after each one, whether it passed or
     * failed. It stops at the first failure only when ignoreError is exactly "0"; any other value,
     * including null, keeps going. An empty list returns true.
     */
    private boolean runSqlFile(MyScriptRunner myRunner, List<SqlFilelog> sqlFilelogs, String ignoreError, String targetPage, String taskId, String dbType){
        for(SqlFilelog sqlFilelog : sqlFilelogs) {
            // Incremented before the run, so failed scripts are counted too.
            current.getAndIncrement();
            SqlFilelog needRun = sqlFilelog;
            boolean b = runSqlByRunner(needRun.getSqlFilePath(), needRun.getId(), myRunner, dbType, ignoreError);
            sendStatus(targetPage, needRun.getSqlFileName());
            if (!b && "0".equals(ignoreError)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Returns null when the file must be skipped, otherwise the record to run, which for table
     * scripts can differ from the argument. Status 4 is the value this method writes for every
     * copy it passes over, so statuses 1, 4 and 5 are not run again.
     */
    private SqlFilelog getNeedRunSqlFile(SqlFilelog sqlFilelog, String taskId, String dbType){
        List<SqlFilelog> newsqlfile = SqlFileLogInfoManager.getInstance().queryById(sqlFilelog.getId());
        if (newsqlfile != null && newsqlfile.size() != 0) {
            SqlFilelog sqlFilelogInfo = newsqlfile.get(0);
            if(sqlFilelogInfo.getStatus() == 1 || sqlFilelogInfo.getStatus() == 4 || sqlFilelogInfo.getStatus() == 5){
                return null;
            }
        }
        // Copies are rows with the same file name, task, database name and database id. One row or
        // none means there is no duplicate.
        List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryByDBAndFileName(sqlFilelog.getSqlFileName(), taskId, sqlFilelog.getDbName(), sqlFilelog.getDbId());
        if(sqlFilelogs ==null || sqlFilelogs.size() <= 1){
            return sqlFilelog;
        }
        // If any copy already has status 1, this record is marked 4 and skipped.
        for(SqlFilelog filelog : sqlFilelogs){
            if(filelog.getStatus() == 1){
                SqlFileLogInfoManager.getInstance().updateFileStatus(sqlFilelog.getId(), 4, 0l);
                return null;
            }
        }
        // For table scripts the copy declaring the most columns wins. Collections.sort is stable,
        // so ties keep their query order. Example: copies with 12, 15 and 9 columns give the 15
        // one; the other two become status 4. Duplicates of other kinds are not marked here.
        if(sqlFilelog.getSqlFileName().startsWith(SqlScriptTypeEnum.TABLE.getType())){
            Collections.sort(sqlFilelogs, (s1, s2) -> {
                int tableColums = getTableColums(s1.getSqlFilePath(), dbType);
                int tableColums2 = getTableColums(s2.getSqlFilePath(), dbType);
                if(tableColums > tableColums2){
                    return -1;
                }else if(tableColums == tableColums2){
                    return 0;
                }
                return 1;
            });
            SqlFilelog needRunSqlFile = sqlFilelogs.get(0);
            String msg = "\u6570\u636e\u5e93:"+sqlFilelog.getDbName()+",\u6587\u4ef6:"+sqlFilelog.getSqlFileName()+",\u5171\u6709"+sqlFilelogs.size()+"\u4e2a,\u6267\u884c\u7684\u662f"+ needRunSqlFile.getSqlFilePath();
            writeLog("createTable", "", msg);
            for(int i = 0; i < sqlFilelogs.size(); i++){
                String s = "\u6587\u4ef6:"+(sqlFilelogs.get(i).getSqlFilePath()) + ",\u5b57\u6bb5\u6570:" +(getTableColums(sqlFilelogs.get(i).getSqlFilePath(), dbType));
                writeLog("createTable", "", s);
                // Index 0 is the winner; every other copy is marked 4.
                if(i==0){
                    continue;
                }
                SqlFileLogInfoManager.getInstance().updateFileStatus(sqlFilelogs.get(i).getId(), 4, 0l);
            }
            return needRunSqlFile;
        }
        return sqlFilelog;
    }

    /**
     * Except entries are matched against bare file names, not paths. So a listed name excludes
     * every file with that name in any subdirectory.
     */
    private List<String> getAllFile(String dbType, String dbInstance, String dbName, String taskId) {
        String dataBasePath = getDataBasePath(dbName, dbType, taskId);
        String initSqlListPath = getConfigPath(dbName, dbType, taskId);
        List<String> excepts = FileUtil.getLineContend(new File(initSqlListPath), "utf-8");
        List<String> sqlFileList = new ArrayList<>();
        getSqlFiles(sqlFileList, dataBasePath);
        if(sqlFileList.size() == 0){
            writeLog(dbName + "\u5e93\u6ca1\u6709\u62ff\u5230\u6587\u4ef6,\u76ee\u5f55\uff1a" + dataBasePath);
        }
        // The count lives in an AtomicInteger because a lambda can only capture an effectively
        // final holder. It feeds the log only.
        AtomicInteger count = new AtomicInteger();
        List<String> needList = sqlFileList.stream().filter(s -> {
            File file = new File(s);
            String name = file.getName();
            if(name.startsWith("sql")){
                count.set(count.get() + 1);
            }
            if(excepts.contains(name)){
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        writeLog("initDB", "", "\u6570\u636e\u5e93\uff1a" + dbName + ",\u603b\u6570\uff1a" + sqlFileList.size() + ",sql\u5f00\u5934\u7684\u811a\u672c\uff1a" +  count + ",\u9700\u6392\u9664\uff1a" + excepts.size() + "\u9884\u8ba1\uff1a" + (sqlFileList.size() - excepts.size()) + ",\u6700\u7ec8\uff1a" + needList.size());
        // The expected figure assumes every except line matches exactly one file. Example: 10
        // scripts and 3 except lines, one of which matches nothing, give 7 expected and 8 kept.
        if(sqlFileList.size()-excepts.size() != needList.size()){
            writeLog("\u6570\u636e\u5e93\uff1a" + dbName + "\uff0c\u811a\u672c\u6570\u91cf\u6709\u8bef");
        }
        return needList;
    }

    /**
     * Acts only when NeedCopySqlFile is "1" (any case), dbType is one of the five listed, and its
     * orgindbType differs from its dbtype. The source type is reached through dbtype() and then
     * orgindbType().
     */
    private void initNewSqlFile(String dbType, String dbName, String taskId) {
        String NeedCopySqlFile = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "NeedCopySqlFile");
        if (NeedCopySqlFile != null && NeedCopySqlFile.equalsIgnoreCase("1")) {
            String[] arr = {"OB", "OBORACLE", "OG", "OGORACLE", "YAS"};
            if(!Arrays.asList(arr).contains(dbType)){
                return;
            }

            DBTypeEnum dbTypeEnum = DBTypeEnum.typeOf(dbType);
            if(dbTypeEnum.orgindbType().equalsIgnoreCase(dbTypeEnum.dbtype())){
                return;
            }
            String dataBasePath = getDataBasePath(dbName, dbType, taskId);
            String initSqlListPath = getConfigPath(dbName, dbType, taskId);
            DBTypeEnum mockenum = DBTypeEnum.typeOf(dbTypeEnum.dbtype());
            String mockdataBasePath = getDataBasePath(dbName, mockenum.orgindbType(), taskId);
            String mockinitSqlListPath = getConfigPath(dbName, mockenum.orgindbType(), taskId);

            File mockFile = new File(mockdataBasePath);
            File dataBasePathFile = new File(dataBasePath);
            File mockinitSql = new File(mockinitSqlListPath);
            try {

                // Each file already in the target is mapped to its source-side path. The filter
                // then leaves existing target files untouched and copies only missing ones.
                ArrayList<String> list =  getFileList2(dataBasePathFile, mockdataBasePath, dataBasePath);
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        try {
                            if(!list.contains(pathname.getCanonicalPath())) {
                                return true;
                            }
                            return false;
                        }catch (Exception e){
                            e.printStackTrace();
                            return true;
                        }
                    }
                };
                // The config list is copied without that filter, so an existing target list is
                // replaced.
                if(mockinitSql.exists()){
                    FileUtils.copyFile(mockinitSql, new File(initSqlListPath));
                    writeLog("initDB", "",  "\u6570\u636e\u5e93" + dbType + " \u590d\u5236" + mockinitSqlListPath + " \u5230" + initSqlListPath);
                }
                if( mockFile.exists()){
                    FileUtils.copyDirectory(mockFile, dataBasePathFile, fileFilter);
                    writeLog("initDB", "",  "\u6570\u636e\u5e93" + dbType + " \u590d\u5236" + mockdataBasePath + " \u5230" + dataBasePath);
                }
                for(String a : list){
                    writeLog("initDB", "",  "\u6587\u4ef6" + a + "\u4e0d\u9700\u8981\u590d\u5236");
                }
            } catch (Exception e) {
                writeLog("initDB", "", "\u6570\u636e\u5e93" + dbType + " \u590d\u5236\u5931\u8d25" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    //初始化国际化数据的
    private void initlanguagesqlFile(String dbType, String path) {
        String NeedCopySqlFile = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "NeedCopySqlFile");
        if (NeedCopySqlFile != null && NeedCopySqlFile.equalsIgnoreCase("1")) {
            String[] arr = {"OB", "OBORACLE", "OG", "OGORACLE", "YAS"};
            if(!Arrays.asList(arr).contains(dbType)){
                return;
            }

            DBTypeEnum dbTypeEnum = DBTypeEnum.typeOf(dbType);
            if(dbTypeEnum.orgindbType().equalsIgnoreCase(dbTypeEnum.dbtype())){
                return;
            }
            String dataBasePath = path + File.separator + dbType;
            DBTypeEnum mockenum = DBTypeEnum.typeOf(dbTypeEnum.dbtype());
            String mockdataBasePath = path + File.separator + mockenum.orgindbType();

            File mockFile = new File(mockdataBasePath);
            File dataBasePathFile = new File(dataBasePath);
            try {

                ArrayList<String> list =  getFileList2(dataBasePathFile, mockdataBasePath, dataBasePath);
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        try {
                            if(!list.contains(pathname.getCanonicalPath())) {
                                return true;
                            }
                            return false;
                        }catch (Exception e){
                            e.printStackTrace();
                            return true;
                        }
                    }
                };
                if( mockFile.exists()){
                    FileUtils.copyDirectory(mockFile, dataBasePathFile, fileFilter);
                    writeLog("initDB", "",  "\u6570\u636e\u5e93" + dbType + " \u590d\u5236" + mockdataBasePath + " \u5230" + dataBasePath);
                }
                for(String a : list){
                    writeLog("initDB", "",  "\u6587\u4ef6" + a + "\u4e0d\u9700\u8981\u590d\u5236");
                }
            } catch (Exception e) {
                writeLog("initDB", "", "\u6570\u636e\u5e93" + dbType + " \u590d\u5236\u5931\u8d25" + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Recursive. It rewrites each canonical file path by replacing target with source, so target
     * must appear in canonical form for the rewrite to match. A path that is neither file nor
     * directory gives an empty list.
     */
    private static ArrayList<String> getFileList2(File file, String source, String target) throws Exception {
        ArrayList<String> listfiles = new ArrayList<>();
        if (file.isFile()) {
            listfiles.add(file.getCanonicalPath().replace(target, source));
        } else if (file.isDirectory()) {
            for(File f : file.listFiles()){
                if(f.isDirectory()) {
                    listfiles.addAll(getFileList2(f, source, target));
                }else if(f.isFile()){
                    listfiles.add(f.getCanonicalPath().replace(target, source));
                }
            }
        }
        return listfiles;
    }

    /**
     * Runs the copy first so that copied scripts are picked up. The except names are appended to
     * the caller's ignoreList, which must be mutable, rather than filtered out here. The returned
     * list holds the main scripts followed by the i18n scripts, in directory listing order.
     */
    public List<String> getAllFile2(String dbType, String dbName, List<String> ignoreList,String taskId) {
        initNewSqlFile(dbType, dbName, taskId);
        String dataBasePath = getDataBasePath(dbName, dbType, taskId);
        String initSqlListPath = getConfigPath(dbName, dbType, taskId);
         List<String> excepts = FileUtil.getLineContend(new File(initSqlListPath), "utf-8");
        List<String> sqlFileList = new ArrayList<>();
        getSqlFiles(sqlFileList, dataBasePath);

        //增加国际化的数据
        List<String> i18nFiles = getI18nFiles(dbType, dbName);
        if(ObjectUtils.isNotEmpty(i18nFiles)){
            sqlFileList.addAll(i18nFiles);
        }

        if(sqlFileList.size() == 0){
             writeLog("initDB", "", dbName + "\u5e93\u6ca1\u6709\u62ff\u5230\u6587\u4ef6,\u76ee\u5f55\uff1a" + dataBasePath);
        }

        ignoreList.addAll(excepts);
        return sqlFileList;
    }


    /**
     * Only the "eteams" database has language packs. Each pack is populated by the copy step
     * before its dbType subdirectory is scanned.
     */
    public List<String> getI18nFiles(String dbType, String dbName) {
        List<String> i18nFiles = new ArrayList<>();
        if(!"eteams".equals(dbName)){
            return i18nFiles;
        }
        //遍历国际化语言包地址
        List<String>  i18nListDir = getI18nListDir();
        if(ObjectUtils.isEmpty(i18nListDir)){
            return i18nFiles;
        }
        for (String s : i18nListDir) {
            initlanguagesqlFile(dbType,s);
            getSqlFiles(i18nFiles,  s + File.separator + dbType);
        }
        return i18nFiles;
    }

    /**
     * 获取eteams国际化数据文件夹
     */
    private List<String> getI18nListDir(){
        String basePath = InstallConstant.ECOLOGY_DATA +"/eteams/datainit/languagepack";
        basePath = basePath.replace("/", File.separator);
        File file = new File(basePath);
        List<String> i18nListDir =  new ArrayList<>();
        if (!file.exists()){
            return i18nListDir;
        }
        //获取其下所有的文件夹
        File[] files = file.listFiles();
        if(ObjectUtils.isEmpty(files)){
            return i18nListDir;
        }
        for (File i18nDir : files) {
            if(i18nDir.isDirectory()){
                i18nListDir.add(i18nDir.getAbsolutePath());
            }
        }
        return i18nListDir;
    }


    /**
     * The data constants are concatenated directly, so they must end with a separator. The result
     * ends with one, ready for file names to be appended. isAdd selects which base is used.
     */
    private String getDataBasePath(String dbName, String dbType, String taskId){
        String path = "";
        if(isAdd(taskId)){
            path = InstallConstant.ECOLOGY_DATA_ADD + dbName + File.separator + "datainit" + File.separator + dbType + File.separator;
        }else {
            path = InstallConstant.ECOLOGY_DATA + dbName + File.separator + "datainit" + File.separator + dbType + File.separator;
        }
        return path;
    }

    private String getConfigPath(String dbName, String dbType, String taskId) {
        String path = "";
        if(isAdd(taskId)){
            path = InstallConstant.ECOLOGY_DATA_ADD + dbName + File.separator + "datainit" + File.separator + "config" + File.separator + "initSqlList_" + dbType + ".txt";
        }else {
            path = InstallConstant.ECOLOGY_DATA + dbName + File.separator + "datainit" + File.separator + "config" + File.separator + "initSqlList_" + dbType + ".txt";
        }
        return path;
    }

    /**
     * Reads the list in GBK. Lines are trimmed and lower-cased, blank ones are dropped, and each
     * is prefixed with dataBasePath. An IO error partway returns the lines read so far.
     */
    private List<String> readInitSqlFiles(String fileName,String dataBasePath) {
        List<String> list = new ArrayList<String>();
        if (fileName == null || fileName.equals("")) {
            return list;
        }

        File file = new File(fileName);
        if (!file.exists()) {
            return list;
        } else {
            BufferedReader reader = null;
            StringBuffer sf = new StringBuffer();
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "gbk"));
                String tempString = "";
                String tempString_lower = "";
                while ((tempString = reader.readLine()) != null) {
                    tempString_lower = tempString.trim().toLowerCase();
                    if (!"".equals(tempString_lower)) {
                        list.add(dataBasePath + tempString_lower);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }
            return list;
        }

    }

    /**
     * Drops non-.sql names and those starting with the USER, DB or RIGHT type. The rest are sorted
     * by natural string order and prefixed with dataPath, which must end with a separator. Returns
     * null if the directory cannot be listed.
     */
    private String[] getSqlFileListMicro(List<String> excepts,String dataPath) {
        File dir_init = new File(dataPath);
        String[] fileList_init = dir_init.list((dir, name) -> {

            if (!name.trim().endsWith(".sql")) {
                return false;
            }
            if (name.trim().startsWith(SqlScriptTypeEnum.USER.getType()) || name.trim().startsWith(SqlScriptTypeEnum.DB.getType()) || name.trim().startsWith
                    (SqlScriptTypeEnum.RIGHT.getType())) {
                return false;
            }
            return true;
        });

        if (fileList_init != null) {
            for (int i = 0; i < fileList_init.length; i++) {
                for (int j = i + 1; j < fileList_init.length; j++) {
                    if (fileList_init[i].compareTo(fileList_init[j]) > 0) {
                        String tmpfileList = fileList_init[i];
                        fileList_init[i] = fileList_init[j];
                        fileList_init[j] = tmpfileList;
                    }
                }
                // The prefix is added only after slot i has taken its final value. Later
                // comparisons therefore see only bare names.
                fileList_init[i] = dataPath + fileList_init[i];
            }
        }
        return fileList_init;
    }

    /**
     * Recursive; it collects absolute paths of files whose trimmed name ends in .sql. Order
     * follows listFiles, which is unspecified. A missing or unreadable path adds nothing.
     */
    private  void getSqlFiles(List<String> sqlFiles, String path){
        File[] allFiles = new File(path).listFiles();
        if(allFiles == null){
            return;
        }
        for(int i = 0; i< allFiles.length; i++){
            File file = allFiles[i];
            if(file.isFile()){
                String name = file.getName();
                if (!name.trim().endsWith(".sql")) {
                    continue;
                }
                sqlFiles.add(file.getAbsolutePath());
            }else {
                getSqlFiles(sqlFiles, file.getAbsolutePath());
            }
        }
    }

}
