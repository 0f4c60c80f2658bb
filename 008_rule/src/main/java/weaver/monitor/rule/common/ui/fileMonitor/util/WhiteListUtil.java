/*
 * Decides whether a file on a given server matches a whitelist rule, with rules read through
 * WhiteListMapper and cached in static fields. whiteListFilter takes the cached rules and, for
 * each one, combines three comma-separated lists (server names, directory fragments and file-name
 * patterns) using checkServerName, checkDirPath and checkAbsFilePath. The first rule that matches
 * returns true. All callers share the cache and its timestamp, and a non-empty cache is reloaded
 * at most once every five minutes.
 */
package weaver.monitor.rule.common.ui.fileMonitor.util;

import java.util.List;

import weaver.monitor.rule.common.ui.fileMonitor.entity.WhiteList;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.WhiteListMapper;

/**
 * @description:   白名单判断
 **/
public class WhiteListUtil {

    /**
     * Millisecond time of the last load from whiteListMapper.
     */
    private static Long queryTime=0L;
    private static WhiteListMapper whiteListMapper = new WhiteListMapper();

    public static List<WhiteList> whiteLists=null;

    public static List<WhiteList> getWhiteListRule(){
        // Cached rules are reused for 300,000 ms (5*60*1000) after a load: rules loaded at
        // t=1,000,000 serve until t=1,299,999. A null or empty result never satisfies this test,
        // so an empty rule table is queried again on every call.
        if (null != whiteLists && whiteLists.size()>0 &&
                System.currentTimeMillis()< queryTime+5*60*1000L ){
            return whiteLists;
        }
        whiteLists = whiteListMapper.getWhiteList();
        queryTime = System.currentTimeMillis();
        return whiteLists;
    }


    /**
     * @param： server.name / 文件绝对路径
     * @return:true 表示匹配白名单，则不进行变动入库
     */
    public static boolean whiteListFilter(String serverName,String absFilePath){
        try{
            List<WhiteList> list = getWhiteListRule();
            // With no rules, nothing is whitelisted.
            if (null != list && list.size()>=1){
                for (WhiteList whiteList:list){
                    String rule_servverName = whiteList.getServerNameList();
                    String rule_dirList = whiteList.getDirList();
                    String rule_fileList = whiteList.getFileNameList();
                    // A rule's lists combine by AND: a non-empty server list must match, then a
                    // non-empty directory list, then a non-empty file list. An empty list is
                    // skipped, but a rule whose lists are all empty, or which has only a server
                    // list, never matches.
                    if (null != rule_servverName && rule_servverName.length()>0){ // 规则节点名不为空
                        if (checkServerName(rule_servverName,serverName)){ // 节点名相同
                            if (null != rule_dirList && rule_dirList.length()>0){ // 规则文件夹列表不空
                                if (checkDirPath(rule_dirList,absFilePath)){ // 文件夹相同
                                    if (null != rule_fileList && rule_fileList.length()>0){ // 规则文件名不空
                                        if (checkAbsFilePath(rule_fileList,absFilePath)){ // 包含文件
                                            return true;
                                        }
                                    }else{
                                        return true;
                                    }
                                }
                            }else{ // 文件夹规则名为空，判断文件规则名
                                if (null != rule_fileList && rule_fileList.length()>0){
                                    if (checkAbsFilePath(rule_fileList,absFilePath)){ // 包含文件
                                        return true;
                                    }
                                }
                            }
                        }
                    }else{ // 节点名为空
                        if (null != rule_dirList && rule_dirList.length()>0){ // 规则文件夹列表不空
                            if (checkDirPath(rule_dirList,absFilePath)){ // 文件夹相同
                                if (null != rule_fileList && rule_fileList.length()>0){ // 规则文件名不空
                                    if (checkAbsFilePath(rule_fileList,absFilePath)){ // 包含文件
                                        return true;
                                    }
                                }else{
                                    return true;
                                }
                            }
                        }else{
                            if (null != rule_fileList && rule_fileList.length()>0){
                                // For a rule with only a file list such as "log4j&.xml", the path
                                // "/opt/app/conf/log4j.xml" matches.
                                boolean falg = (checkAbsFilePath(rule_fileList,absFilePath));
                                if (falg){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }else{
                return false;
            }
        }catch (Exception e){
            // Any exception during matching falls through to false, so the file is not treated as
            // whitelisted.
            e.printStackTrace();
        }
        return false;
    }


    /**
     * @description： 多条规则以逗号分隔，单条规则内以&连接的各部分需全部包含
     */
    public static boolean checkAbsFilePath(String rule_filePath,String fileName){
        // Example: the rule "lib&.jar,conf" matches "/srv/lib/a.jar" through its first alternative
        // and "/srv/conf/x.yml" through its second, while "/srv/bin/a.jar" matches neither. Parts
        // are plain substrings, not regular expressions, and are not trimmed. An empty part
        // between two commas matches every path, because every string contains the empty string.
        for (String ruleFile:rule_filePath.split(",")){
            boolean flag = true;
            for (String regex:ruleFile.split("&")){
                if (!fileName.contains(regex)){
                    flag = false;
                }
            }
            if (flag){
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        System.out.println("--");
    }

    /**
     * @description： 检查文件夹
     */
    public static boolean checkDirPath(String rule_dirList,String fileAbsPath){
        if (null != rule_dirList && rule_dirList.length()>0){
            // Each comma part is tested as a plain substring of the absolute path, so "/app" also
            // matches "/application/x". The comma test changes only how the list is split, not the
            // result.
            if (rule_dirList.contains(",")){
                String[] arr = rule_dirList.split(",");
                for (String ruleDir:arr){
                    if (fileAbsPath.contains(ruleDir)){
                        return true;
                    }
                }
            }else{
                if (fileAbsPath.contains(rule_dirList)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @description：  判断节点名的
     */
    public static boolean checkServerName(String ruleName,String serverName){
        // Names are compared whole and case-insensitively, with no trimming: "nodeA,nodeB" matches
        // "NODEB", but "nodeA, nodeB" does not match "nodeB".
        if (null != ruleName && ruleName.length()>0){
            if (ruleName.contains(",")){
                String[] arr = ruleName.split(",");
                for (String name:arr){
                    if (serverName.equalsIgnoreCase(name)){
                        return true;
                    }
                }
            }else{
                if (serverName.equalsIgnoreCase(ruleName)){
                    return true;
                }
            }
        }
        return false;
    }



}
