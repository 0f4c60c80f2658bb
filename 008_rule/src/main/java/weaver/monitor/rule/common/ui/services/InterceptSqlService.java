/*
 * Manages SQL-interception settings and logs for an application whose root folder comes from the
 * ecologyRootDirectory setting. The settings live in WEB-INF/prop/interceptsql.properties and the
 * logs live in log/interceptSql. Every change goes through updateProp or delProp: each reads the
 * whole properties file, edits it in memory and writes it back, and returns "0" when the file
 * cannot be read. getAllProp and getStatus read the same file back for display. Log files can be
 * listed with their sizes and zipped into a download folder under the server home.
 * updateEcologyInfo sends one HTTP GET that asks the application to reinitialise SQL monitoring.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.Const;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.util.SpringContextUtil;

public class InterceptSqlService {

 
    /**
     * Holder class: the JVM builds the single instance lazily, on the first getInstance call, and
     * class initialisation makes sure only one instance is created across threads.
     */
    private static class InterceptSqlServiceHolder{
        private static final InterceptSqlService interceptSqlService = new InterceptSqlService();
    }

    /**
     * If getProperty returns null, the concatenation yields the text "null" rather than a null
     * reference, so the paths built from it do not throw but point under a directory named "null".
     */
    final String ecologyPath = MonitorConfig.getProperty("ecologyRootDirectory")+"";


    /**
     * Looked up from the Spring context once, when this class is first initialised, so the context
     * must be ready by then.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final AppHttpClient APP_HTTP_CLIENT = AppHttpClient.getInstance();

    public static InterceptSqlService getInstance() {
        return InterceptSqlServiceHolder.interceptSqlService;
    }

    /**
     * Bytes are divided by 1024 to give kilobytes with two decimals, rounded half-up, and divided
     * again when the result is above 1024. For example, 3,145,728 bytes gives 3072.00 KB, which is
     * over 1024, so the result is "3.0M"; 2,048 bytes gives "2.0KB".
     */
    public String getFileSize(java.io.File file){
        if (!file.exists()){
            return "0KB";
        }
        long length = file.length();
        BigDecimal bytes = new BigDecimal(Double.toString(length));
        BigDecimal unit = new BigDecimal(Double.toString(1024));
        BigDecimal kilobytes = bytes.divide(unit,2,BigDecimal.ROUND_HALF_UP);
        kilobytes.floatValue();
        if (kilobytes.floatValue() > 1024){
            return kilobytes.divide(unit,2,BigDecimal.ROUND_HALF_UP).floatValue()+"M";
        }else {
            return kilobytes.floatValue()+"KB";
        }
    }

    /**
     * Creates the log directory and the main log file when they are absent, so interceptSql.log is
     * always the first entry. Every other file follows with the fixed size label "1M" rather than
     * a measured size.
     */
    public List<Map<String,String>> getLogList(){
        java.io.File logPath = new java.io.File(ecologyPath+ java.io.File.separator+"log"+ java.io.File.separator+"interceptSql");
        if (!logPath.exists()){
            logPath.mkdir();
        }
        java.io.File logFile = new java.io.File(ecologyPath+ java.io.File.separator+"log"+ java.io.File.separator+"interceptSql"+ java.io.File.separator+"interceptSql.log");
        List<Map<String,String>> list = new ArrayList<>();
        Map<String,String> map = new HashMap<>();
        if (!logFile.exists()){
            try {
                logFile.createNewFile();
            } catch (IOException e) {
               e.printStackTrace();
            }
        }
        map.put("size",getFileSize(logFile));
        map.put("name",logFile.getName());
        list.add(map);
        // listFiles also returns subdirectories; every name other than interceptSql.log is listed.
        for (java.io.File f : logPath.listFiles()){
            if (!"interceptSql.log".equals(f.getName())){
                Map<String,String> otherFileMap = new HashMap<>();
                otherFileMap.put("size","1M");
                otherFileMap.put("name",f.getName());
                list.add(otherFileMap);
            }
        }
        return list;
    }

    /**
     * The rule key is the type text followed by System.currentTimeMillis timestamps, so adding the
     * same value twice gives distinct keys. getAllProp later recognises the rule by the "indexOf"
     * or "reg" text in its key. Returns "1" without checking what updateProp reported.
     */
    public String addProp(String type,String key){
        java.io.File propFile = new java.io.File(ecologyPath+ java.io.File.separator+"WEB-INF"+ java.io.File.separator+"prop"+ java.io.File.separator+"interceptsql.properties");
        if (!propFile.exists()){
            try {
                propFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        type = type+System.currentTimeMillis();
        updateProp(type+System.currentTimeMillis(),key);
        return "1";
    }

    /**
     * Deletes by value, not by key: every property whose value equals key is removed, including
     * start, writeMemLog or interceptSqlMem if their values match. Returns "1" after rewriting the
     * file, and "0" for an empty key or on any read or write failure.
     */
    public String delProp(String key){
        java.io.File propFile = new java.io.File(ecologyPath+ java.io.File.separator+"WEB-INF"+ java.io.File.separator+"prop"+ java.io.File.separator+"interceptsql.properties");
        Properties properties = new Properties();
        FileInputStream in = null;
        OutputStream fos = null;
        if (key!=null&&"".equals(key)){
            return "0";
        }
        try {
            in = new FileInputStream(propFile);
            properties.load(in);
            in.close();
            // Keys are collected first and removed afterwards, because removing entries while
            // iterating the Hashtable-backed keySet would throw ConcurrentModificationException.
            List<Object> removeKeys = new ArrayList<>();
            for (Object obj : properties.keySet()){
                String value = properties.getProperty(obj+"");
                if (value.equals(key)){
                    removeKeys.add(obj);
                }
            }
            for (Object removeKey : removeKeys){
                properties.remove(removeKey);
            }
            // The output stream is opened only after loading, because opening a FileOutputStream
            // truncates the file.
            fos = new FileOutputStream(propFile);
            properties.store(fos, "");
            fos.close();
            return "1";
        } catch (Exception e) {
           e.printStackTrace();
           System.out.println("sql拦截参数删除失败！");
            return "0";
        }finally {
            if (in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                   e.printStackTrace();
                }
            }
        }
    }

    /**
     * start and stop only set the "start" flag to "1" or "0"; getStatus reports this flag as
     * "status".
     */
    public String start(){
        return updateProp("start","1");
    }

   public String stop(){
        return updateProp("start","0");
    }

    /**
     * Keys containing "indexOf" are checked first, so a key containing both texts is typed
     * indexOf. Keys with neither text, such as start, are left out. Entries follow the hash order
     * of Properties, not the order they were added. If the file cannot be read, an empty list is
     * returned.
     */
    public List<Map<String,String>> getAllProp(){
        java.io.File propFile = new java.io.File(ecologyPath+ java.io.File.separator+"WEB-INF"+ java.io.File.separator+"prop"+ java.io.File.separator+"interceptsql.properties");
        Properties properties = new Properties();
        List<Map<String,String>> list = new ArrayList<>();
        try {
            FileInputStream in = new FileInputStream(propFile);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            Set<Object> keys = properties.keySet();
            for (Object key : keys){
                if ((key+"").indexOf("indexOf")!=-1){
                    Map<String,String> map = new HashMap<>();
                    map.put("value",properties.getProperty(key+""));
                    map.put("type","indexOf");
                    map.put("id",key+"");
                    list.add(map);
                }else if ((key+"").indexOf("reg")!=-1){
                    Map<String,String> map = new HashMap<>();
                    map.put("value",properties.getProperty(key+""));
                    map.put("type","reg");
                    map.put("id",key+"");
                    list.add(map);
                }
            }
        }catch (Exception e){
           e.printStackTrace();
           System.out.println("sql拦截参数初始化失败！");
        }
        return list;
    }

    /**
     * Sets one key on the loaded copy and rewrites the whole file. Properties.store adds a date
     * comment line above the empty header comment. The string "1" or "0" tells callers whether the
     * write succeeded.
     */
    private String updateProp(String key,String value){
        java.io.File propFile = new java.io.File(ecologyPath+ java.io.File.separator+"WEB-INF"+ java.io.File.separator+"prop"+ java.io.File.separator+"interceptsql.properties");
        Properties properties = new Properties();
        OutputStream fos = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(propFile);
            properties.load(in);
            in.close();
            fos = new FileOutputStream(propFile);
            properties.setProperty(key, value);
            properties.store(fos, "");
            fos.close();// 关闭流
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sql拦截参数更新失败！");
            return "0";
        }finally {
            // Closing again here covers the failure paths; a second close on an already closed
            // file stream has no effect.
            if (in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Absent keys are stored as null values. If the file cannot be read, an empty map is returned
     * rather than null.
     */
    public Map<String,Object> getStatus(){
        java.io.File propFile = new java.io.File(ecologyPath+ java.io.File.separator+"WEB-INF"+ java.io.File.separator+"prop"+ java.io.File.separator+"interceptsql.properties");
        Properties properties = new Properties();
        FileInputStream in = null;
        Map<String,Object> map = new HashMap<>();
        try {
            in = new FileInputStream(propFile);
            properties.load(in);
            in.close();
            String status = properties.getProperty("start");
            String writeMemLog = properties.getProperty("writeMemLog");
            String interceptSqlMem = properties.getProperty("interceptSqlMem");
            map.put("status",status);
            map.put("writeMemLog",writeMemLog);
            map.put("interceptSqlMem",interceptSqlMem);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sql拦截参数更新失败！");
            return map;
        }finally {
            if (in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Trimming runs first, so a null argument throws before anything is written. The two updates
     * are separate writes, so one can land without the other, and 1 is returned regardless.
     */
    public Object saveSqlMem(String writeMemLog,String interceptSqlMem){
        writeMemLog = writeMemLog.trim();
        interceptSqlMem = interceptSqlMem.trim();
        updateProp("writeMemLog",writeMemLog);
        updateProp("interceptSqlMem",interceptSqlMem);
        return 1;
    }


    private final String sqlLogURL="/join/monitorXOperation.jsp?dataType=obj&op=initSqlMonitor";

    /**
     * Three-second limits on connecting, on obtaining a pooled connection and on waiting for data
     * keep updateEcologyInfo from blocking long when the application does not answer.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(3000)
            .setConnectionRequestTimeout(3000)
            .setSocketTimeout(3000).build();
    public void updateEcologyInfo(){
        // The response is only printed; callers get nothing back.
        String resp = APP_HTTP_CLIENT.httpGet(sqlLogURL, Const.UTF8_CHARSET,REQUEST_CONFIG);
        System.out.println(resp);
    }


    final String ResinPath = MonitorConfig.getProperty("oriServerHome")+ java.io.File.separator;

    /**
     * The zip target folder; it is not created here, so if it is missing, opening the zip fails
     * and downLog returns 0.
     */
    String outLogPath = ResinPath+"monitor"+ java.io.File.separator+"resin"+ java.io.File.separator+"app"+ java.io.File.separator+"static"+ java.io.File.separator+"getlog"+ java.io.File.separator+"logFile";

    /**
     * Returns 1 after writing logName plus ".zip" into outLogPath. Returns 0 when the name is
     * rejected, the log is missing or zipping throws. A name passes only if it equals its own last
     * path element: "interceptSql.log" passes, while "a/b.log" reduces to "b.log" and is rejected.
     */
    public Object downLog(String logName){
        // only plain file names inside the log directory are accepted
        if (logName == null || !logName.equals(new java.io.File(logName).getName()) || "..".equals(logName)){
            return 0;
        }
        java.io.File logFile = new java.io.File(ecologyPath+ java.io.File.separator+"log"+ java.io.File.separator+"interceptSql"+ java.io.File.separator+logName);
        if (logFile.exists()){
            try {
                zipFile(logFile,new java.io.File(outLogPath+ java.io.File.separator+logName+".zip"));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }else {
            return 0;
        }
    }

    /**
     * Any existing archive is replaced. The archive holds one entry named after f, with f's length
     * and modification time, copied in 1024-byte chunks. Errors while writing are passed on to
     * the caller after the streams are closed.
     */
    public static void zipFile(java.io.File f, java.io.File outF) throws Exception {
        if (outF.exists()) {
            outF.delete();
        }
        ZipOutputStream zos = null;
        InputStream is = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(outF));
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            int readLen = 0;
            ze = new ZipEntry(f.getName());
            ze.setSize(f.length());
            ze.setTime(f.lastModified());
            // The entry header has to be written before any data, because ZipOutputStream adds
            // each write to the entry opened last.
            zos.putNextEntry(ze);
            is = new java.io.BufferedInputStream(new FileInputStream(f));
            while ((readLen = is.read(buf, 0, 1024)) != -1) {
                zos.write(buf, 0, readLen);
            }
            is.close();
            zos.close();
        } catch (Exception e) {
            if (zos != null) {
                zos.close();
            }
            if (is != null) {
                is.close();
            }
            throw e;
        }
    }
}
