/*
 * Reads the newest version of each project from up_ecologyuplist and writes it as JSON into a
 * timestamped text file under the web application's download folder, returning only the file name.
 * The key of each entry is the matching micro_server name when one exists, else the project name.
 * Query and write errors are logged and swallowed, so a name is returned even when the file is
 * empty or was not created.
 */
package weaver.monitor.cloudupgrade.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.clearCloudUpgrade.FileUtil;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.util.SpringContextUtil;

public class ExportVersionJsonUtil {
    /**
     * Resolved once from the Spring context when the class is first initialized and shared by all
     * calls.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * The left join matches projectName plus ".war" against package_name, so a project with no
     * matching service row still appears, with a null server_name.
     */
    public static String query_version_Sql = "select temp.projectName, m.server_name,temp.version from (select distinct projectName,max(versionNo) as version from up_ecologyuplist group by projectName) temp "
            + "left join micro_server m on concat(temp.projectName,'.war')=m.package_name";

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    public static String exportVersionByMonitor() {
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        try {
        	List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_version_Sql);
            if (null != mapList && mapList.size() > 0) {
            	
                CloudUpgradeLogger.info("导出运维平台up_ecologyuplist表中的版本号mapList.size:" + mapList);
                for (int i = 0; i < mapList.size(); i++) {
                    Map<String, Object> nameMap = mapList.get(i);
                    if(null != nameMap && nameMap.size() > 0) {
                        // Appending "" turns a SQL null into the text "null", which the check
                        // below relies on.
                        String projectName = nameMap.get("projectName") + "";
                        String server_name = nameMap.get("server_name") + "";
                        String version = nameMap.get("version") + "";
                        Map<String, String> resMap = new HashMap<String, String>();
                        // A name containing "null" in any case falls back to the project name, so
                        // projectName ecology with no service row becomes {"ecology": version}.
                        // Each row is its own one-key map, so the JSON is an array of single-entry
                        // objects.
                        if(null != server_name && server_name.length() > 0 && !server_name.toLowerCase().contains("null")){
                            resMap.put(server_name, version);
                        }else{
                            resMap.put(projectName, version);
                        }
                        resultList.add(resMap);
                    }
                }
            }
        } catch (Exception e) {
            CloudUpgradeLogger.info("--获取up_ecologylist表各服务版本信息异常" + e.toString());
            e.printStackTrace();
        }
        CloudUpgradeLogger.info("在app/download下形成一个json格式下载文件，防止前端下载报错"+",resultList.size:"+resultList.size());
        // The name carries a 14-digit yyyyMMddHHmmss stamp. Calls within the same second share
        // one file, and a later write replaces the earlier content.
        String downloadFileName = "versionJson_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt";
        String fileName = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + downloadFileName;
        File file = new File(fileName);
        // The file is created even when no rows were found, so an empty result still leaves an
        // empty file behind; content is written only when the list is non-empty.
        if (!file.exists()) {
            try {
                FileUtil.createNewFile(file);
            } catch (Exception ioException) {
            	ioException.printStackTrace();
            }
        }
        if(resultList.size()>0) {
        	try {
				String resultString = JSONObject.toJSONString(resultList);
				FileUtils.writeStringToFile(file, resultString, "utf-8", false);
			} catch (IOException e) {
				CloudUpgradeLogger.info("--导出版本号异常"+e.toString());
				e.printStackTrace();
			}
        }
        CloudUpgradeLogger.info("已经再app/download/下生产了导出版本号文件信息");
    	return downloadFileName;
    }
	

}
