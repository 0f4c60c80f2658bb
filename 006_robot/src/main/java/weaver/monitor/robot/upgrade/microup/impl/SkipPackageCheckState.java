package weaver.monitor.robot.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.upgrade.microup.State;
import weaver.monitor.robot.upgrade.microup.UpProcess;
import weaver.monitor.robot.util.Util;

public class SkipPackageCheckState extends State{


    /**
     * Returns the versions missing from the service's upgrade history under "skipVersionInfo",
     * comma-separated and empty when nothing is missing.
     */
    public JSONObject skipPackageCheck(Map<String, Object> params){

        //服务挑包检测
        JSONObject resJson = new JSONObject();
        String serverId = Util.null2String(params.get("serverId"));
        String zipPackageUpgradeVersion = Util.null2String(params.get("currentUpgradeVersion"));
        UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        long startTime =  System.currentTimeMillis();
        String skipVersionInfo = getServiceSkipInfo(upServerInfo.getInstallPath(), zipPackageUpgradeVersion);
        uplogger.info("挑包检测耗时getServiceSkipInfo方法:" + (System.currentTimeMillis()-startTime));
        resJson.put("skipVersionInfo",skipVersionInfo);

        return resJson;

    }


    /**
     * Reads the version from each file name under installPath/version/, so "x_1.2.3.txt" yields
     * "1.2.3". Every version is followed by a comma, so the result is either empty or ends with a
     * comma.
     */
    private String getServiceSkipInfo(String installPath, String currentUpgradeVersion) {
        String verPath = installPath + File.separator + "version" + File.separator;
        String historyServiceVerison = "";

        File verFileDir = new File(verPath);
        //获取历史版本信息
        if (verFileDir.exists() && verFileDir.isDirectory()){
            File[] files = verFileDir.listFiles();
            if (files != null && files.length > 0){
                for (File file : files) {
                    String fileName = file.getName();
                    //从最后一个_开始向后截取有效版本号
                    int startIndex = fileName.lastIndexOf("_");
                    int subStart = startIndex + 1;

                    int endIndex = fileName.indexOf(".txt");
                    // startIndex > 0 rejects names with no "_" or a leading one, and endIndex >
                    // subStart requires a non-empty version before ".txt".
                    if (startIndex > 0 && endIndex > 0 && endIndex > subStart){
                        String historyVersion = fileName.substring(subStart, endIndex);
                        historyServiceVerison += historyVersion + ",";
                    }
                }
            }
        }
        //当前服务历史所有版本号集合
        uplogger.info("---历史升级过的版本信息historyServiceVerison:"  + historyServiceVerison);
        //获取当前服务错包信息
        long startTime = System.currentTimeMillis();
        String missPackageInfo = serviceMissVerison(historyServiceVerison, currentUpgradeVersion);
        uplogger.info("挑包检测serviceMissVerison方法耗时:" + (System.currentTimeMillis()-startTime));
        uplogger.info("---当前服务的挑包信息missPackageInfo:"  + missPackageInfo);

        return missPackageInfo;
    }

    //获取当前服务缺失版本
    private static String serviceMissVerison(String historyServiceVerison,String currentUpgradeVersion) {

        String serviceMissInfo = "";

        // Without a comma no history version was found, so nothing can be reported as missing.
        if (null == historyServiceVerison || historyServiceVerison.length() < 1 || !historyServiceVerison.contains(",")){
            return serviceMissInfo;
        }

        String[] historyVersionArr = historyServiceVerison.split(",");
        List<String> historyVersionList = new ArrayList<String>();
        for (String str : historyVersionArr){
            if (null != str && !str.contains(",")){
                historyVersionList.add(str);
            }
        }

        // Upgrade versions are merged only when the string holds a comma, so a single version with
        // no comma is ignored.
        if (null != currentUpgradeVersion && currentUpgradeVersion.length() > 0 && currentUpgradeVersion.contains(",")){
            for (String ver : currentUpgradeVersion.split(",")){
                if (null != ver && !ver.contains(",")){
                    historyVersionList.add(ver);
                }
            }
        }

        //获取最大最小和当前服务所有版本集合
        Set<Integer> allVersionSet = new HashSet<Integer>();
        // With no parsable version, min stays above max and the gap loop below does nothing.
        int minVersion = 99999;
        int maxVersion = 0;

        // Each "a.b.c" becomes one number with b and c padded to two digits, so "1.2.3" becomes
        // 10203. Versions without exactly three parts are skipped.
        for (String version : historyVersionList){
            String[] indexArr = version.split("\\.");
            String versionStr = "";
            if (indexArr.length == 3){
                versionStr = versionStr + indexArr[0];
                if(indexArr[1].length() == 1){
                    versionStr = versionStr + "0" + indexArr[1];
                }else if(indexArr[1].length() == 2) {
                    versionStr = versionStr + indexArr[1];
                }

                if(indexArr[2].length() == 1){
                    versionStr = versionStr + "0" + indexArr[2];
                }else if(indexArr[2].length() == 2) {
                    versionStr = versionStr + indexArr[2];
                }

                try {
                    int versionNumber = Integer.parseInt(versionStr);
                    if (versionNumber > maxVersion){
                        maxVersion = versionNumber;
                    }
                    if(versionNumber < minVersion){
                        minVersion = versionNumber;
                    }
                    allVersionSet.add(versionNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //遍历缺失提测
        Set<Integer> missVersion = new HashSet<Integer>();
        // Every integer from the lowest version up to, but not including, the highest counts as
        // missing unless a file or upgrade version covers it, or no known version of the same
        // major and minor lies both below and above it.
        for(int i = minVersion; i < maxVersion; i++){
            if(!allVersionSet.contains(i) && isBetweenVersionsOfSameMinor(allVersionSet, i)){
                missVersion.add(i);
            }
        }

        //生成提示信息
        for (Integer missInt : missVersion){
            String prefix = "";
            String paseString = String.valueOf(missInt);
            // Only five-digit numbers are turned back into "a.b.c", with one leading zero dropped
            // per part, so 10204 becomes "1.2.4". Any other number adds an empty entry and a
            // comma.
            if (paseString.length() == 5){
                String start = paseString.substring(0,1);
                String second = paseString.substring(1,3);
                if (second.startsWith("0")){
                    second = second.replaceFirst("0","");
                }
                String thrid = paseString.substring(3,5);
                if (thrid.startsWith("0")){
                    thrid = thrid.replaceFirst("0","");
                }
                prefix = start + "." + second + "." + thrid;
            }
            serviceMissInfo = serviceMissInfo + prefix + ",";
        }

        return serviceMissInfo;
    }

    private static boolean isBetweenVersionsOfSameMinor(Set<Integer> versions, int number){
        boolean lower = false;
        boolean higher = false;
        for (Integer v : versions){
            if (v / 100 == number / 100){
                if (v < number){
                    lower = true;
                }
                if (v > number){
                    higher = true;
                }
            }
        }
        return lower && higher;
    }


    @Override
    public JSONObject unzipPackage(Map<String, Object> params) {
        return null;
    }

    @Override
    public JSONObject bakFiles(Map<String, Object> params) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(Map<String, Object> params) {
        return null;
    }

}
