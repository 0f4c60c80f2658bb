/*
 * Reads plain text list files line by line. One method collects MySQL script names from a change
 * list into a set, and the other returns the non-blank lines of a deletion list as paths. Both
 * close their reader through try-with-resources, log through CloudUpgradeLogger, and share no
 * state.
 */
package weaver.monitor.cloudupgrade.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;

public class CloudGetSqlByTxt {
    /**
     * Returns an empty set when the file is absent. On a read error it returns whatever names were
     * gathered before the failure, and the set drops duplicate names.
     */
    public static Set<String> getSqlFileSetByPath(String path) {
        Set<String> sqlFileSet = new HashSet<String>();
        File sqlFile = new File(path);
        if(null!=sqlFile&&sqlFile.exists()){
            CloudUpgradeLogger.info("---开始读取解析该文件中的sql名称:"+path);
            String tempString = null;
            try (FileReader fileInput = new FileReader(sqlFile);
                 BufferedReader reader = new BufferedReader(fileInput)) {
                while ((tempString = reader.readLine()) != null) {
                    String strLower = tempString.toLowerCase();
                    // A line qualifies when it is not blank, contains mysql in any letter case,
                    // and its trimmed form ends with lower-case ".sql". Any other line is only
                    // logged.
                    if (!"".equalsIgnoreCase(tempString.trim()) && strLower.contains("mysql") && tempString.trim().endsWith(".sql")) {
                        CloudUpgradeLogger.info("--需要执行的脚本名称为:"+tempString);
                        // Keeps the text after the last slash, so "sql/mysql/a.sql" gives "a.sql".
                        // A line with no slash, or with its only slash at index 0, is stored whole
                        // after trimming, and backslashes are not treated as separators.
                        if(tempString.lastIndexOf("/")>0){
                            sqlFileSet.add(tempString.substring(tempString.lastIndexOf("/")+1));
                        }else{

                            CloudUpgradeLogger.info("---无法截取到脚本名称tempString.lastIndexOf获取分隔符失败，直接填入路径");
                            sqlFileSet.add(tempString.trim());
                        }

                    } else {
                        CloudUpgradeLogger.info("---其他类型数据库脚本:" + tempString);
                    }
                }

            } catch (Exception e) {
                CloudUpgradeLogger.info("解析changeSqlFileList文件失败---" + e.toString());
                e.printStackTrace();
            }
        }else{
            CloudUpgradeLogger.info("--该路径下没有changeSqlFileList.txt脚本文件:"+path);
        }

        return sqlFileSet;
    }


    /**
     * Returns null both when the path is not an existing regular file and when reading fails, but
     * returns an empty list for a file that holds only blank lines, so callers must test for null
     * first. Each kept line is passed through UpFileUtil.formatLinuxPath and added in file order.
     */
    public List<String> getDeleteFileList(String deleteFilePath) {
        List<String> list = new ArrayList<>();
        String tempString = null;
        File f = new File(deleteFilePath);
        if (f.exists() && f.isFile()) {
            try (FileReader fileInput = new FileReader(f);
                 BufferedReader reader = new BufferedReader(fileInput)) {
                while ((tempString = reader.readLine()) != null) {
                    if (!"".equalsIgnoreCase(tempString.trim())) {
                        list.add(UpFileUtil.formatLinuxPath(tempString));
                    }
                }
            } catch (Exception e) {
                CloudUpgradeLogger.info("获取需要删除的文件列表失败---");
                return null;
            }
            return list;
        } else {
            return null;
        }


    }
}
