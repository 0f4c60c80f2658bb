/*
 * Switches the emonitor front end between serving under a chosen second-level path and serving at
 * the plain root. It records which mode is active as monitorSecondStatus in manualEnv.properties,
 * with "1" for on and "0" for off, and stores the path itself through MonitorSecondPathMapper.
 * Enabling and disabling rebuild app/index.html the same way. First,
 * app/build/emonitor/template.html is copied to app/monitorSecondPath/index.html and its text is
 * edited with replaceFileStr. Then the live app/index.html is moved into app/build/emonitor as a
 * timestamped backup, and the edited copy is moved into app/. acquireEnableSecondPath reapplies
 * the mode from the stored record and the properties flag.
 */
package weaver.monitor.rule.common.ui.monitorSecondDir.services;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.clearCloudUpgrade.FileUtil;
import weaver.monitor.rule.common.ui.monitorSecondDir.entity.MonitorSecondPathEntity;
import weaver.monitor.rule.common.ui.monitorSecondDir.mapper.MonitorSecondPathMapper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

public class MonitorSecondPathService {

    /**
     * One mapper per service instance; every lookup and insert of the second path goes through it.
     */
    private MonitorSecondPathMapper secondPathMapper = new MonitorSecondPathMapper();

    /***
     * 查询启用二级路径，修改index.html为模版
     */
    public Object acquireEnableSecondPath(){

        // Returns the enabled record or null; the same object is handed back to the caller after
        // the files are adjusted.
        JSONObject jsonObject = this.secondPathMapper.acquireEnableSecondPath();

        if(null != jsonObject){

            String status = querySecondPathStatus();
            String secondPath = jsonObject.getString("secondPath");
            // Rebuilds only when the stored path is longer than one character and the flag is
            // already "1"; a path "a" or a flag of "0" or null leaves the files untouched but
            // still returns the record.
            if(null != secondPath && secondPath.length() > 1 && null != status && status.equals("1")){
                // The result code is dropped here; start queries the mapper again and stores the
                // path again through handlerSecondPath.
                stopAndStartSecondPath("start");
            }
        }else {
            //没查到二级路径
            stopAndStartSecondPath("stop");
        }
        return jsonObject;
    }

    /**
     * Resolved once at class load and shared by querySecondPathStatus and modifyManuaEnv, which
     * read and rewrite the whole properties file.
     */
    private static String configFilePath = RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties";

    public String querySecondPathStatus(){
        File manualEnvFile = new File(configFilePath);
        if(!manualEnvFile.exists()){
            // A missing file counts as off ("0"), the same as an explicit stop.
            return "0";
        }

        try {
            Properties properties = PropUtil.getProperties(manualEnvFile);
            // Returns null when the key is absent, so callers must compare with "1" in a
            // null-tolerant way, as acquireEnableSecondPath does.
            String value = properties.getProperty("monitorSecondStatus");
            return value;
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("获取二级路径开启关闭状态异常:" + e.toString());
        }
        // Reached only when loading fails; this null is distinct from the "0" returned for a
        // missing file.
        return null;
    }



    public static boolean modifyManuaEnv(String type){
        File manualEnvFile = new File(configFilePath);
        // Creates an empty file first so PropUtil can load it; a creation failure escapes as an
        // unchecked RuntimeException rather than a false return.
        if(!manualEnvFile.exists() && !manualEnvFile.isFile()){
            try {
                manualEnvFile.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        FileOutputStream fos = null;
        try {
            // Loads the existing keys so store writes them all back together with the updated
            // monitorSecondStatus; type is written as given, and callers pass "1" or "0".
            Properties properties = PropUtil.getProperties(manualEnvFile);
            properties.setProperty("monitorSecondStatus",type);
            fos = new FileOutputStream(manualEnvFile);
            properties.store(fos,"Update key");
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("修改二级路径状态抛出异常:"+e.toString());
            // Any load or write exception yields false; the finally block still runs, and an error
            // from its own close is only printed.
            return false;
        }finally {
            try {
               fos.close();
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        return true;
    }


    /***
     * 停止打开二级路径 1-修改配置文件为启动关闭二级路径，2-处理index.html中的二级路径
     * @param type start，启动
     *             stop，停止
     * @return 1，code==1    启动添加二级路径成功
     *         2，code==2    没有一个使能的二级路径
     *         3，code==3    启动添加二级路径异常
     *         4，code==4    停用二级路径成功
     *         5, code==5    停用二级路径异常
     */
    public int stopAndStartSecondPath(String type){

        // type must not be null and is compared case-sensitively; any value other than "start",
        // such as "Start", takes the stop branch.
        if(type.equals("start")){
            JSONObject jsonObject = this.secondPathMapper.acquireEnableSecondPath();
            if(null != jsonObject){
                String secondPath = jsonObject.getString("secondPath");
                if(null != secondPath && secondPath.length() > 1){
                    //开始处理二级路径
                    ToolUpgradeLogger.info("开始更新二级路径信息secondPath:"+secondPath);
                    // handlerSecondPath stores the path again and rebuilds index.html; the flag is
                    // set to "1" only when it succeeds.
                    boolean flag = handlerSecondPath(secondPath);
                    if(flag){
                        modifyManuaEnv("1");
                        return 1;
                    }
                }else {
                    // A record whose path is null or a single character, such as "/", yields 2
                    // without touching any file.
                    return 2;
                }
            }
            // Reached both when no record exists and when handlerSecondPath fails.
            return 3;
        }else {

            // The flag becomes "0" before the file rebuild, so it reads off even if
            // closeSecondPath then fails and 5 is returned.
            modifyManuaEnv("0");
            //处理一下index.html
            if(closeSecondPath()){
                //停用二级路径成功
                return 4;
            }else {
                return 5;
            }
        }
    }


    /**
     * Only validates and stores the path; unlike handlerSecondPath, it leaves index.html and the
     * properties flag alone.
     */
    public boolean handlerSecondPathStop(String secnodPath){
        if(null != secnodPath && secnodPath.length() >= 1){
            // Strips one leading slash, so "/abc" is stored as "abc" and "//abc" as "/abc"; an
            // input of just "/" passes the length check and is stored as the empty string.
            if(secnodPath.startsWith("/")){
                secnodPath = secnodPath.substring(1);
            }
            MonitorSecondPathEntity entity = new MonitorSecondPathEntity();
            entity.setSecondPath(secnodPath);
            // A false insert stops here, before any file is touched.
            boolean insertFlag = this.secondPathMapper.insertData(entity);
            if(!insertFlag){
                ToolUpgradeLogger.info("处理二级路径入库结果:" + insertFlag);
                return false;
            }
            return true;
        }else {
            ToolUpgradeLogger.info("页面传入的二级路径不正确:" + secnodPath);
            return false;
        }
    }

    /***
     * 保存二级路径并替换index.html
     * @param secnodPath 页面传入的二级路径
     */
    public boolean handlerSecondPath(String secnodPath){

        // Same validation and storage as handlerSecondPathStop, followed by the index.html
        // rebuild.
        if(null != secnodPath && secnodPath.length() >= 1){
            if(secnodPath.startsWith("/")){
                secnodPath = secnodPath.substring(1);
            }
            MonitorSecondPathEntity entity = new MonitorSecondPathEntity();
            entity.setSecondPath(secnodPath);
            boolean insertFlag = this.secondPathMapper.insertData(entity);
            if(!insertFlag){
                ToolUpgradeLogger.info("处理二级路径入库结果:" + insertFlag);
                return false;
            }

            ToolUpgradeLogger.info("二级路径保存成功,开始替换index.html");
            // Receives the path without its leading slash, so "/my app" becomes "my%20app" in the
            // template.
            boolean falg = modifyIndexFile(secnodPath);
            ToolUpgradeLogger.info("替换二级路径结果:" + falg);
            // The flag is set only after a successful rebuild; a failed rebuild keeps the stored
            // record but leaves the flag unchanged.
            if(falg){
                //保存配置信息
                modifyManuaEnv("1");
            }
            return falg;
        }else {
            ToolUpgradeLogger.info("页面传入的二级路径不正确:" + secnodPath);
            return false;
        }
    }


    /**
     * Template whose placeholder text is replaced; it is only copied, never edited, so each
     * rebuild starts from the same text whichever mode was active before.
     */
    private static String sourceTemplatePath = EnvCheck.emonitorRootPath + "app" + File.separator + "build" + File.separator + "emonitor" + File.separator + "template.html";
    /***
     * 修改index.html文件
     * @param secondPath 待替换的二级路径
     * @return
     */
    public boolean modifyIndexFile(String secondPath){
        //先把原始模版文件拷贝到monitorSecondPath路径下
        File sourceTemplateFile = new File(sourceTemplatePath);
        if(!sourceTemplateFile.exists()){
            ToolUpgradeLogger.info("二级路径标准配置文件不存在:" + sourceTemplatePath);
            return false;
        }
        //拷贝到app/monitorSecondPath下
        File copyDir =  new File(EnvCheck.emonitorRootPath + "app" + File.separator + "monitorSecondPath");
        if(!copyDir.exists()){
           copyDir.mkdirs();
        }
        if(!copyDir.isDirectory()){
           copyDir.mkdirs();
        }
        ToolUpgradeLogger.info("第一步开始把标准文件拷贝过来:" + sourceTemplateFile);
        File targetIndexFile = new File(copyDir.getAbsoluteFile() + File.separator + "index.html");
        // Deletes any leftover copy so the new one comes straight from the template.
        if(targetIndexFile.exists() && targetIndexFile.isFile()){
           //删除
           targetIndexFile.delete();
        }
        try{
           FileUtil.copyFile(sourceTemplateFile,targetIndexFile);
        }catch (Exception e){
           ToolUpgradeLogger.info("拷贝template.html文件到" + copyDir.getAbsolutePath() + "路径下失败");
           e.printStackTrace();
           return false;
        }
        ToolUpgradeLogger.info("第二步,修改app/monitorSecondPath/路径下的template.html，把固定路径信息替换成页面输入的");
        if(targetIndexFile.exists() && targetIndexFile.isFile()){

            // Replaces every "yth" in the copy with the URL-encoded path; the prefix is empty, so
            // the strings are used as given.
            boolean flagReplace = replaceFileStr(targetIndexFile.getAbsolutePath(),"yth",encodePathSegments(secondPath),"");
            ToolUpgradeLogger.info("将index.html中的yth更换为" + secondPath + "是否成功:" + flagReplace);

            if(!flagReplace){
                return false;
            }
            ToolUpgradeLogger.info("第三步，把app/路径下的index.html 重命名为 20231203_index.html");
            // The 14-digit timestamp keeps successive backups of app/index.html from overwriting
            // one another, down to the second.
            String dataStr = DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
            String sourceIndexHtml = EnvCheck.emonitorRootPath + "app" + File.separator + "index.html";
            String mvCommond = "mv " +  sourceIndexHtml + "  " + EnvCheck.emonitorRootPath + "app" + File.separator + "build" + File.separator + "emonitor" + File.separator + dataStr + "_index.html_bak";
            ToolUpgradeLogger.info("执行shell命令:" + mvCommond);
            UtilShell.getInstance();
            // The shell result is not inspected; the method goes on to the second move either way.
            UtilShell.doLinuxShellByJava(mvCommond,0L,null,null);

            ToolUpgradeLogger.info("第四步，把app/monitorSecondPath/index.html拷贝到app/build/emonitor/下");
            // Moves the edited copy into app/ as index.html, in place of the one just backed up.
            String commond2 = "mv " + targetIndexFile.getAbsolutePath() + " " + EnvCheck.emonitorRootPath + "app"+ File.separator;
            ToolUpgradeLogger.info("执行shell命令commond2:" + commond2);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(commond2,0L,null,null);

            // true reflects the copy and replacement steps; the outcome of the two moves does not
            // change it.
            return true;
        }else {
            ToolUpgradeLogger.info("获取不到拷贝过来的index.html");
        }

        return false;
    }


    /**
     * Percent-encodes each slash-separated segment in UTF-8 and keeps the slashes, so "my app/a+b"
     * becomes "my%20app/a%2Bb".
     */
    private static String encodePathSegments(String path) {
        // A limit of -1 keeps empty segments, so "a//b/" keeps both its double slash and its
        // trailing slash.
        String[] segments = path.split("/", -1);
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    sb.append('/');
                }
                // URLEncoder applies form encoding and turns spaces into "+"; literal plus signs
                // are already encoded as %2B at this point, so only spaces become %20.
                sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }


    /**
     * Rebuilds index.html the same way as modifyIndexFile, but removes the placeholder path
     * instead of filling it in.
     */
    public boolean closeSecondPath(){
        //先把原始模版文件拷贝到monitorSecondPath路径下
        File sourceTemplateFile = new File(sourceTemplatePath);
        if(!sourceTemplateFile.exists()){
            ToolUpgradeLogger.info("二级路径标准配置文件不存在:" + sourceTemplatePath);
            return false;
        }
        //拷贝到app/monitorSecondPath下
        File copyDir =  new File(EnvCheck.emonitorRootPath + "app" + File.separator + "monitorSecondPath");
        if(!copyDir.exists()){
            copyDir.mkdirs();
        }
        if(!copyDir.isDirectory()){
            copyDir.mkdirs();
        }
        File targetIndexFile = new File(copyDir.getAbsoluteFile() + File.separator + "index.html");
        if(targetIndexFile.exists() && targetIndexFile.isFile()){
            targetIndexFile.delete();
        }
        try{
            FileUtil.copyFile(sourceTemplateFile,targetIndexFile);
        }catch (Exception e){
            ToolUpgradeLogger.info("拷贝template.html文件到" + copyDir.getAbsolutePath() + "路径下失败");
            e.printStackTrace();
            return false;
        }
        if(targetIndexFile.exists() && targetIndexFile.isFile()){

            // Removes every "/yth", so a reference such as "/yth/static/app.js" becomes
            // "/static/app.js".
            boolean flagReplace = replaceFileStr(targetIndexFile.getAbsolutePath(),"/yth","","");

            if(!flagReplace){
                return false;
            }
            ToolUpgradeLogger.info("app/路径下的index.html 重命名为 20231203_index.html");
            String dataStr = DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
            String sourceIndexHtml = EnvCheck.emonitorRootPath + "app" + File.separator + "index.html";
            // Same timestamped backup as when enabling.
            String mvCommond = "mv " +  sourceIndexHtml + "  " + EnvCheck.emonitorRootPath + "app" + File.separator + "build" + File.separator + "emonitor" + File.separator + dataStr + "_index.html_bak";
            ToolUpgradeLogger.info("执行shell命令:" + mvCommond);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(mvCommond,0L,null,null);

            ToolUpgradeLogger.info("第四步，把app/monitorSecondPath/index.html拷贝到app/build/emonitor/下");
            String commond2 = "mv " + targetIndexFile.getAbsolutePath() + " " + EnvCheck.emonitorRootPath + "app"+ File.separator;
            ToolUpgradeLogger.info("执行shell命令commond2:" + commond2);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(commond2,0L,null,null);

            // As in modifyIndexFile, the results of the moves do not affect this true.
            return true;
        }else {
            ToolUpgradeLogger.info("获取不到拷贝过来的index.html");
        }

        return false;
    }




    /**
     * Reads the whole file into memory, replaces every literal occurrence of prefix+sourceStr with
     * prefix+targetStr, and writes the text back to the same path; any exception yields false.
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr,String prefix) {
        sourceStr = prefix + sourceStr;
        targetStr = prefix + targetStr;
        try {
            StringBuilder sb = new StringBuilder();
            // FileReader and FileWriter both use the platform default charset, so the text reads
            // and writes back consistently when the file is in that charset.
            try (FileReader fis = new FileReader(filePath)) {
                char[] data = new char[1024];
                int rn = 0;
                while ((rn = fis.read(data)) > 0) {
                    String str = String.valueOf(data, 0, rn);
                    sb.append(str);
                }
            }
            // String.replace is literal, not a regex, and replaces every occurrence; with no
            // match, the file is rewritten unchanged and true is still returned.
            String str = sb.toString().replace(sourceStr, targetStr);
            try (FileWriter out = new FileWriter(filePath)) {
                out.write(str.toCharArray());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }




}
