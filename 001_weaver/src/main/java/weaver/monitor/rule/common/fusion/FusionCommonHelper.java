/*
 * Manages the zip found in InstallConstant.ECOLOGY_TOOLS whose name contains "e10-allinone-tools".
 * checkJarUpgrade collects the jar names in a lib directory plus the candidate names.
 * checkJarForLinux runs the unzipped tool's startup.sh with them and reads the JSON it writes to
 * validateJars.txt in the user's home, and parseResult groups that JSON by candidate to decide
 * which candidates are returned. initRobotTools uploads the zip to a remote host and asks it to
 * unzip it, and updateTools overwrites the local zip. getFile is the lookup all these flows share.
 */
package weaver.monitor.rule.common.fusion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.FileUtils;
import weaver.monitor.util.UtilShell;

public class FusionCommonHelper {

    private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

    /**
     * Ignores both arguments and returns true for any input.
     */
    public static boolean checkJarUpgrade(String jarName, String libPath){
        return true;
    }

    public static List<String> checkJarUpgrade(List<String> upgradeJarNames, String libPath){

        List<String> rs = new ArrayList<>();
        try{
            File lib =new File(libPath);

            // This exception, like any other below, is caught and rethrown as
            // IllegalStateException.
            if (!lib.exists() || !lib.isDirectory() ||lib.listFiles()==null ){
                throw new Exception(libPath+"file error!");
            }
            List<String> jarNames = new ArrayList<>();
            for (File jar: lib.listFiles()){
                jarNames.add(jar.getName());
            }
            // Candidates are appended after the names already in lib, so a candidate that is
            // already present appears twice in the list sent to the tool.
            jarNames.addAll(upgradeJarNames);

            //调用校验jar工具的方法，调用工具
            String checkRs = checkJarForLinux(jarNames);

            //解析工具返回的信息列表
            Map<String, List<Map<String, Object>>> jarParseRss = parseResult(upgradeJarNames,checkRs);
            // Every candidate is visited; one missing from the tool output is returned.
            for (String jarName: upgradeJarNames) {
                List<Map<String,Object>> jarParseRs = jarParseRss.get(jarName);
                if (jarParseRs == null || jarParseRs.size() == 0){
                    rs.add(jarName);
                    continue;
                }
                //根据list的长度，判断jar是否需要向上升级
                if (jarParseRs.size() == 1){
                    // A group with one entry holds only the candidate itself, so it is kept.
                    rs.add(jarName);
                }else if (jarParseRs.size() == 2){

                    // Sorts ascending by versionNo; the comparator returns 1 when o1 is larger and
                    // -1 otherwise, never 0. With versionNo 3 and 5, the entry with 3 comes first,
                    // and the candidate is kept only if that first entry's file is the candidate.
                    jarParseRs.sort( (o1, o2) ->(((int) o1.get("versionNo"))>((int)o2.get("versionNo")))? 1:-1);
                    if (jarName.equals(jarParseRs.get(0).get("file"))){
                         rs.add(jarName);
                    }
                }else{
                    rs.add(jarName);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            // A check that could not run has no result: the caller gets the failure, not an empty list.
            throw new IllegalStateException("check jar failed: " + e.getMessage(), e);
        }
        return rs;
    }

    private static Map<String, List<Map<String, Object>>> parseResult(List<String> upgradeJarNames, String checkRs) {

        Map<String, List<Map<String, Object>>> rs = new HashMap<>();

        // The tool output is read as a JSON object whose values are arrays of objects, each with a
        // "file" field.
        JSONObject jsonObject = JSONObject.parseObject(checkRs);

        // 每个jar只取第一个匹配到的结果列表
        nextJar:
        for (String jarName: upgradeJarNames){
             for (String key: jsonObject.keySet()){
                 JSONArray jsonArray = jsonObject.getJSONArray(key);
                 for (int i = 0 ; i < jsonArray.size(); i++){
                     JSONObject jso = jsonArray.getJSONObject(i);
                     if (jso.getString("file").equals(jarName)){
                         // The whole array containing the match is stored, not just the matching
                         // entry, and its size is what checkJarUpgrade branches on.
                         List<Map<String,Object>> ruleCha = JSON.parseObject(jsonArray.toJSONString(),List.class);
                         rs.put(jarName, ruleCha);
                         // The first array that names the jar wins; later arrays that name the
                         // same jar are never looked at.
                         continue nextJar;
                     }
                 }
             }

           }

        return rs;
    }

    private static String checkJarForLinux(List<String> jarNames){

        File rsFile = new File(System.getProperty("user.home")+"/validateJars.txt");
        // The old result file is deleted first, so output from an earlier run is not read back as
        // this run's result.
        rsFile.delete();


        // Throws if no tools zip is present; checkJarUpgrade then fails with it.
        String fileName = getFile("e10-allinone-tools").getName();

        List<String> cmds=new ArrayList<>();

        cmds.add("sh");
        cmds.add("startup.sh");
        cmds.add("-validate");
        cmds.add("-validateJars");
        // All names go to the tool as one comma-separated argument.
        cmds.add(String.join(",",jarNames));

        // The script runs from the unzipped copy: a zip named e10-allinone-tools.zip gives
        // PACKAGE_PATH + "e10-allinone-tools/bin", and every ".zip" in the name is removed.
        String derector = InstallConstant.PACKAGE_PATH+fileName.replace(".zip","")+File.separator+"bin";
        UtilShell.getInstance().doLinuxShellScroll(cmds,new File(derector),1800000L,"","utf-8","","");

        return FileUtil.read(rsFile.getAbsolutePath());
    }

    /**
     * Returns the first entry, in listFiles order, whose name contains the given text; it returns
     * null when nothing matches or the directory cannot be listed.
     */
    public static File getFile(String fileName){
        File tools = new File(InstallConstant.ECOLOGY_TOOLS);
        File[] list = tools.listFiles();
        File newFile = null;
        if (list != null) {
            for (File f : list) {
                if (f.getName().contains(fileName)) {
                    newFile = f;
                    break;
                }
            }
        }
        return newFile;
    }

    public static boolean initRobotTools(String ip) {

        //1、获取监控目录
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        //2、检查工具目录并上传tools包
        File toolsDir = new File(InstallConstant.ECOLOGY_TOOLS);
        if (!toolsDir.exists()){
            logger.error("传输robot tools失败,"+toolsDir.getAbsolutePath()+"不存在");
            return false;
        }
        List<String> files = new ArrayList<>();
        File tool = getFile("e10-allinone-tools");
        files.add(tool.getAbsolutePath());
        // The remote target is the monitor directory + app/package, and the unzip request below
        // uses the same path.
        String targetPath = monitorDir + File.separator +"app"+File.separator+"package";
        String resp = HttpClient.postUpdateSecurity(ip, false, targetPath, files);
        boolean result = parseRs(resp);
        if (!result){
            logger.error("传输robot tools失败");
            return false;
        }

        //3、解压
        Map<String,Object> rq = new HashMap<>();
        rq.put("srcPath",targetPath+File.separator+tool.getName());
        rq.put("dest",targetPath);
        String unzipResponse = HttpClient.doPostSecurity("UNZIP", "e-monitor-robot-server", ip, rq);
        JSONObject jsonObject = JSON.parseObject(unzipResponse);
        Integer status = jsonObject.getInteger("status");
        // Only status 0 counts as an unzip failure; any other value is treated as success.
        if (status==0){
            logger.error("解压robot tools失败");
            return false;
        }
        return true;
    }


    /**
     * 更新Tools
     * @param newToolsPath
     * @return
     */
    public static boolean updateTools(String newToolsPath) {

        //1、获取安装目录下的zip文件的
        File tool = getFile("e10-allinone-tools");
        //2、比较更新文件是否存在,不存在则返回false
        File newTools = new File(newToolsPath);
        // The new file is copied over the current zip, which keeps its old name, so getFile finds
        // the updated zip under the same match.
        if (newTools.exists() && newTools.isFile()){
            try {
                //覆盖旧的至
                FileUtils.copy(newToolsPath,tool.getAbsolutePath());
                return true;
            } catch (IOException e) {
                logger.error("更新Tools失败,文件不存在",e);
                return false;
            }
        }else{
            logger.error("更新Tools失败,文件不存在");
            return false;
        }

    }
    /**
     * Returns true only when the response parses and status is exactly 1; a null response, bad
     * JSON or a missing status (whose unboxing throws inside the try) all give false.
     */
    private static boolean parseRs(String resp) {
        try {
            if (resp == null){
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1){
                return true;
            }else{
                return false;
            }
        }catch (Exception e){
            return false;
        }

    }


}
