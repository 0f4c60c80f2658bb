/*
 * Carries out encrypted SQL interception commands for an ecology install by editing its
 * WEB-INF/prop/interceptsql.properties file and reading its log/interceptSql folder.
 * interceptMonitor decrypts the op with the configured salt and dispatches it. start and stop set
 * the "start" key, addProp and delProp add or remove pattern entries, saveSqlMem stores two memory
 * settings, and the read ops report properties, status and log files. After each op that writes
 * the file, updateEcologyInfo calls the ecology's initSqlMonitor operation. downLog zips one named
 * log into the robot's collect folder and returns its path.
 */
package weaver.monitor.robot.e10.action.sql;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.e10.action.ActionBase;
import weaver.monitor.robot.e10.entity.EntityInfo;

/**
 * sql拦截操作
*/
public class ActionSql extends ActionBase{
    
    /**
     * Appended to the ecology base URL by updateEcologyInfo.
     */
    private final String sqlLogURL = "/join/monitorXOperation.jsp?dataType=obj&op=initSqlMonitor";
    /**
     * Read from the robot properties on each call and passed to AESCoder.decrypt for every
     * encrypted request field.
     */
    private static String getSalt(){
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }
    
    /**
     * Requires an existing ecology root directory. It returns status 0 if that is missing or a
     * decryption fails. Otherwise it returns status 1 with the op's result, which is null for an
     * unknown op. downLog returns its own map instead.
     */
    public Map<String, Object> interceptMonitor(EntityInfo entityInfo, JSONObject jsonObject) {
        String rootDir = entityInfo.getEcologyRootDirectory();
        if(rootDir==null || !new File(rootDir).exists())return buildResult(0, "interceptMonitor rootDir is null : ", null);
        String op = jsonObject.getString("op");
        try{
            op = AESCoder.decrypt(op, getSalt());
        }catch (Exception e) {
            logger.error("interceptMonitor descript op error : ",e);
            return buildResult(0, "interceptMonitor descript op error : ", null);
        }
        Object result =null;
        // The file is written before updateEcologyInfo runs. That call's reply is only logged at
        // debug level, so it never changes this method's result.
        if("start".equals(op)){
            result = start(entityInfo);
            updateEcologyInfo(entityInfo);
        }else if("stop".equals(op)){
            result = stop(entityInfo);
            updateEcologyInfo(entityInfo);
        }else if("addProp".equals(op)){
            String type = jsonObject.getString("type");
            String value = jsonObject.getString("value");
            try{
                type = AESCoder.decrypt(type, getSalt());
                value = AESCoder.decrypt(value, getSalt());
            }catch (Exception e) {
                logger.error("interceptMonitor decrypt op error : ",e);
                return buildResult(0, "interceptMonitor decrypt op error : ", null);
            }
            result = addProp(entityInfo,type,value);
            updateEcologyInfo(entityInfo);
        }else if("delProp".equals(op)){
            // Although named key, this decrypted field is matched against property values in
            // delProp.
            String key = jsonObject.getString("key");
            try{
                key = AESCoder.decrypt(key, getSalt());
            }catch (Exception e) {
                logger.error("interceptMonitor decrypt key error : ",e);
                return buildResult(0, "interceptMonitor decrypt key error : ", null);
            }
            result = delProp(entityInfo,key);
            updateEcologyInfo(entityInfo);
            
        }else if("getAllProp".equals(op)){
            result = getAllProp(entityInfo);
        }else if("getLogList".equals(op)){
            result = getLogList(entityInfo);
           
        }else if("getStatus".equals(op)){
            result = getStatus(entityInfo);
        }else if("saveSqlMem".equals(op)){
            String writeMemLog = jsonObject.getString("writeMemLog");
            String interceptSqlMem = jsonObject.getString("interceptSqlMem");
            // Decryption and saving share one try, so if either field fails to decrypt, neither
            // setting is written.
            try{
                writeMemLog = AESCoder.decrypt(writeMemLog, getSalt());
                interceptSqlMem = AESCoder.decrypt(interceptSqlMem, getSalt());
                
                result = saveSqlMem(entityInfo,writeMemLog,interceptSqlMem);
                updateEcologyInfo(entityInfo);
            }catch (Exception e) {
                logger.error("interceptMonitor decrypt writeMemLog error : ",e);
                return buildResult(0, "interceptMonitor decrypt writeMemLog error : ", null);
            }
        }else if("downLog".equals(op)){
            // Unlike the other fields, logName is not decrypted; downLog checks it instead.
            String logName = jsonObject.getString("logName");
            return downLog(entityInfo,logName);
        }
        return buildResult(1, "interceptMonitor success", result);
    }
    /**
     * On success the map carries isDownload, status, msg and the zip path.
     */
    private Map<String,Object> downLog(EntityInfo entityInfo, String logName) {
        String outLogPath = HelperRobot.getInstance().getRobotRootPath()+"/collect/monitor-robot-ecology/interceptor";
        UtilFile.createDirs(outLogPath);
        // 只允许下载拦截日志目录下的文件
        if(logName==null || logName.contains("..") || !new File(logName).getName().equals(logName)){
            return buildResult(0, "downLog failed logFile not exists",null);
        }
        File logFile = new File(entityInfo.getEcologyRootDirectory()+File.separator+"log"+File.separator+"interceptSql"+File.separator+logName);
        if(logFile.exists()){
            try {
                String outpathLog = outLogPath + File.separator + logName+".zip" ;
                // Success is decided by whether the zip file exists afterwards, not by toZip
                // returning.
                UtilZip.toZip(logFile, new File(outpathLog));
                if(new File(outpathLog).exists()){
                    Map<String,Object> result = new HashMap<String,Object>();
                    result.put("isDownload", "true");
                    result.put("status", 1);
                    result.put("msg", "downLog success");
                    result.put("path", outpathLog);
                    return result;
                }else{
                    return buildResult(0, "downLog failed outpathLog not exists",null);
                }
            } catch (Exception e) {
                logger.error("downLog error :", e);
                // On failure the exception object itself is passed as the result data.
                return buildResult(0, "downLog failed ",e);
            }
        }else{
            return buildResult(0, "downLog failed logFile not exists",null);
        }
    }
    /**
     * Only interceptSqlMem is trimmed. Each setting is a separate read-modify-write of the file,
     * and "1" is returned whatever those writes return.
     */
    private String saveSqlMem(EntityInfo entityInfo, String writeMemLog, String interceptSqlMem) {
        interceptSqlMem = interceptSqlMem.trim();
        updateProp(entityInfo,"writeMemLog",writeMemLog);
        updateProp(entityInfo,"interceptSqlMem",interceptSqlMem);
        return "1";
    }
    /**
     * A missing or unreadable file is logged and gives an empty map; keys absent from the file map
     * to null.
     */
    private Map<String, Object> getStatus(EntityInfo entityInfo) {
        File propFile = new File(entityInfo.getEcologyRootDirectory()+File.separator+"WEB-INF"+File.separator+"prop"+File.separator+"interceptsql.properties");
        Properties properties = new Properties();
        Map<String,Object> map = new HashMap<String,Object>();
        try (FileInputStream in = new FileInputStream(propFile)) {
            properties.load(in);
            String status = properties.getProperty("start");
            String writeMemLog = properties.getProperty("writeMemLog");
            String interceptSqlMem = properties.getProperty("interceptSqlMem");
            map.put("status", status);
            map.put("writeMemLog", writeMemLog);
            map.put("interceptSqlMem", interceptSqlMem);
        }catch (Exception e) {
            logger.error("sql拦截参数初始化失败！",e);
        }
        return map;
    }
    
    /**
     * Ensures interceptSql.log exists so it is always the first entry, with a measured size. Every
     * other file in the folder is listed with the fixed label "1M".
     */
    private List<Map<String, String>> getLogList(EntityInfo entityInfo) {
        File logPath =  new File(entityInfo.getEcologyRootDirectory()+File.separator+"log"+File.separator+"interceptSql");
        if(!logPath.exists())logPath.mkdir();
        File logFile = new File(entityInfo.getEcologyRootDirectory()+File.separator+"log"+File.separator+"interceptSql"+File.separator+"interceptSql.log");
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        if(!logFile.exists()){
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        map.put("size", getFileSize(logFile));
        map.put("name", "interceptSql.log");
        list.add(map);
        for (File f : logPath.listFiles()) {
            // Skipped here because it was already added first.
            if("interceptSql.log".equals(f.getName()))continue;
            Map<String, String> fileInfo = new HashMap<String, String>();
            fileInfo.put("size", "1M");
            fileInfo.put("name", f.getName());
            list.add(fileInfo);
        }
        return list;
    }

    /**
     * Returns only keys containing "indexOf" or "reg"; settings such as start or writeMemLog are
     * left out. "indexOf" is tested first, so a key containing both is typed indexOf. The order
     * follows the Properties hash table, not the file.
     */
    private Object getAllProp(EntityInfo entityInfo) {
        File propFile = new File(entityInfo.getEcologyRootDirectory()+File.separator+"WEB-INF"+File.separator+"prop"+File.separator+"interceptsql.properties");

        Properties properties = new Properties();
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        Map<String, String> map = null;
        try (FileInputStream in = new FileInputStream(propFile)) {
            properties.load(in);
            Set<Object> keys = properties.keySet();
            for (Object key : keys) {
                if((key+"").indexOf("indexOf")!=-1){
                    map = new HashMap<String, String>();
                    map.put("value", properties.getProperty(key+""));
                    map.put("type", "indexOf");
                    map.put("id", key+"");
                    list.add(map);
                }else if((key+"").indexOf("reg")!=-1){
                    map = new HashMap<String, String>();
                    map.put("value", properties.getProperty(key+""));
                    map.put("type", "reg");
                    map.put("id", key+"");
                    list.add(map);
                }
            }
            
        } catch (Exception e) {
            logger.error("sql拦截参数初始化失败！",e);
        }
        return list;
    }

    /**
     * Returns "1" or "0", and an empty key returns "0" at once. Every entry whose value equals key
     * is removed, so duplicate values all go.
     */
    private String delProp(EntityInfo entityInfo, String key) {
        File propFile = new File(entityInfo.getEcologyRootDirectory()+File.separator+"WEB-INF"+File.separator+"prop"+File.separator+"interceptsql.properties");
        Properties properties = new Properties();
        FileInputStream in = null;
        OutputStream fos =null;
        if(key!=null&&"".equals(key))return "0";
        try {
            in = new FileInputStream(propFile);
            properties.load(in);
            in.close();
            // Keys are collected first and removed afterwards, because removing while iterating
            // keySet would throw ConcurrentModificationException.
            List<Object>  removeKeys = new ArrayList<Object>();
            for (Object obj : properties.keySet()) {
                String value = properties.getProperty(""+obj);   
                if(value.equals(key)){
                    removeKeys.add(obj);
                }
            }
            for (Object removeKey : removeKeys) {
                properties.remove(removeKey);
            }
            // The whole file is rewritten; store writes a timestamp comment line, and comments
            // from the old file are not kept.
            fos = new FileOutputStream(propFile);
            properties.store(fos, "");
            fos.close(); 
            return "1";
        }catch (Exception e) {
            logger.error("sql拦截参数删除失败！",e);
            return "0";
        } finally {
            // in was already closed after loading; closing a FileInputStream again has no effect.
            if(in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates an empty file if needed because updateProp must load it first. The key is type
     * followed by two millisecond timestamps. Its prefix ("reg" or "indexOf") is how getAllProp
     * later classifies it.
     */
    private String addProp(EntityInfo entityInfo, String type, String value) {
        File propFile = new File(entityInfo.getEcologyRootDirectory()+File.separator+"WEB-INF"+File.separator+"prop"+File.separator+"interceptsql.properties");
        if(!propFile.exists()){
            try {
                propFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        type += System.currentTimeMillis();
        return updateProp(entityInfo, type+System.currentTimeMillis(), value);
    }

    private String start(EntityInfo entityInfo) {
        return updateProp(entityInfo, "start", "1");
    }
    private String stop(EntityInfo entityInfo) {
        return updateProp(entityInfo, "start", "0");
    }

    /**
     * Loads the whole file, sets one key and writes it all back, returning "1" or "0". A missing
     * file fails the load, so nothing is written and "0" is returned.
     */
    private String updateProp(EntityInfo entityInfo, String key, String value){
        String ecologyPath = entityInfo.getEcologyRootDirectory();
        File propFile = new File(ecologyPath+File.separator+"WEB-INF"+File.separator+"prop"+File.separator+"interceptsql.properties");
        Properties properties = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(propFile)) {
                properties.load(in);
            }
            // The input is closed before this stream opens, since opening it truncates the file
            // and an earlier open would leave nothing to read.
            try (OutputStream fos = new FileOutputStream(propFile)) {
                properties.setProperty(key, value);
                properties.store(fos, "");
            }
            return "1";
        } catch (Exception e) {
            logger.error("sql拦截参数更新失败！",e);
            return "0";
        }
        
    }
    private void updateEcologyInfo(EntityInfo entityInfo) {
        // doMonitorXOperationHttp comes from ActionBase and takes the full URL.
        String result = doMonitorXOperationHttp(entityInfo.getEcologyUrl()+sqlLogURL);
        logger.debug("updateEcologyInfo success {}" , result);
    }
    
    
    /**
     * Bytes / 1024 to two decimals (half up), then divided again past 1024 KB. For example, 1536
     * bytes gives "1.5KB", and a missing file gives "0KB".
     */
    private String getFileSize(File file) {
        if (!file.exists()) {
             return "0KB";
        }

        long length = file.length();
        BigDecimal bytes = new BigDecimal(Double.toString(length));
        BigDecimal unit = new BigDecimal(Double.toString(1024));
        BigDecimal kilobytes = bytes.divide(unit,2,BigDecimal.ROUND_HALF_UP);
        
        float ret = kilobytes.floatValue();
        
        if( ret > 1024){
            return kilobytes.divide(unit,2,BigDecimal.ROUND_HALF_UP).floatValue()+"M";
        }else{
            return kilobytes.floatValue()+"KB";
        }
    }
    
    private ActionSql(){}

    public static ActionSql getInstance(){
        return ActionSqlHolder.instance;
    }
    
    /**
     * Holder idiom: the single instance is created on the first getInstance call.
     */
    private static class ActionSqlHolder{
        private static ActionSql instance = new ActionSql();
    }
    
    private static Logger logger = LogManager.getLogger(ActionSql.class.getName());
    
}
