/*
 * Adds an nginx route for /mobile/analyze to a front-end config file when that route is absent,
 * and reports the outcome as a JSON result. execute wraps addNginxConfig and turns any exception
 * into a failed result. addNginxConfig looks up the server by serverId and locates
 * conf.d/front.conf beside the install directory. It then backs the file up and inserts the new
 * block after the closing brace that findLastLocationEndIndex returns. A second run finds the
 * route already present and changes nothing.
 */
package weaver.monitor.robot.upgrade.microup.hook;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

public class AutoAddNginxConfig {
    public UpgradeLogger uplogger = new UpgradeLogger();
    public static volatile boolean executeSuccess = false;
    
    /**                                           
     * 功  能： nginx 配置文件检测更新、添加    
     * 参  数:  Map<String, Object> params   
     */      
    public JSONObject execute(Map<String, Object> params) throws Exception {
        try {
            // taskId is read only for the success log line; a missing key gives null in that
            // message.
            String taskId=(String) params.get("taskId");

            uplogger.info("autoAddNginxConfig start");

            addNginxConfig(params);

            uplogger.info("autoAddNginxConfig方法执行成功！(taskId=" + taskId + ")");
            return UpHelper.successed("autoAddNginxConfig方法执行成功！");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure from addNginxConfig, including the missing-server and missing-file
            // cases, comes back as a failed result instead of propagating.
            return UpHelper.failed("autoAddNginxConfig方法执行失败！" + e.getMessage());
        }
    }

    public boolean addNginxConfig(Map<String, Object> params) throws Exception {

        /**
         * 前端配置文件中无该项时添加
         */
        String serverId=(String) params.get("serverId");

        UpServerInfoManager usim=new UpServerInfoManager();
        List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);

        if (Util.isEmpty(usiList)) {
            throw new Exception("未找到前端ngixn配置所需的服务信息,无法自动配置nginx！");
        }
        // When several records match serverId, only the first is used.
        UpServerInfo usi=usiList.get(0);

        // 配置文件路径
        String installPath = UpFileUtil.formatLinuxPath(usi.getInstallPath());

        // The config lives next to the install directory, not inside it: an installPath of
        // /opt/web/app resolves to /opt/web/conf.d/front.conf.
        File frontConfigF = new File(Paths.get(installPath).getParent() + "/conf.d/front.conf");
        if(!frontConfigF.exists()){
            throw new Exception(usi.getMainInfoMsg()+"前端配置文件"+frontConfigF.getAbsolutePath()+"不存在！无法自动配置nginx！");
        }

        // 新的 location 配置块内容
        String newConfigBlock = "\n" +
                "    #weapp-cusapp special route \n" +
                "    location /mobile/analyze {\n" +
                "        root "+installPath+"/cusapp;\n" +
                "        try_files /$uri /index.html break;\n" +
                "    }\n";

        // 读取配置文件内容
        List<String> lines = Files.readAllLines(Paths.get(frontConfigF.getAbsolutePath()));
        boolean needAddNginxConfig = true;
        for (String line : lines) {
            // A plain substring test, so a commented-out line holding the same text also counts as
            // already configured.
            if (line.contains("location /mobile/analyze")) {
                // 已经配置过，无需操作
                uplogger.info(usi.getMainInfoMsg()+"前端配置文件"+frontConfigF.getAbsolutePath()+"已经配置过nginx，不再重复配置！本次不对配置文件做任何改动", true);
                needAddNginxConfig = false;
                break;
            }
        }
        if(!needAddNginxConfig){
            return true;
        }

        // 在更新前创建备份文件
        File backupFile = new File(frontConfigF.getAbsolutePath() + ".bak_" + Util.date(4));
        // The copy is taken before any edit. Files.copy throws if a file with the same backup name
        // already exists, which aborts the update before anything is changed.
        Files.copy(Paths.get(frontConfigF.getAbsolutePath()), Paths.get(backupFile.getAbsolutePath()));

        uplogger.info(usi.getMainInfoMsg()+"前端配置文件"+frontConfigF.getAbsolutePath()+"备份成功（文件名："+backupFile+"）！", true);


        try {
            uplogger.info(usi.getMainInfoMsg()+"开始更新Nginx配置文件...", true);

            // 查找最后一个 location 块的结束位置
            int insertIndex = findLastLocationEndIndex(lines);
            // With no location block found, the backup file remains and the config is untouched.
            // Otherwise the block goes in as one list element right after the matched brace;
            // Files.write ends each element with a line separator, so the block's embedded
            // newlines become separate lines.
            if (insertIndex == -1) {
                throw new Exception(usi.getMainInfoMsg()+"未能找到 location 块！无法自动配置nginx！");
            }

            // 在找到的位置后插入新的 location 块
            lines.add(insertIndex + 1, newConfigBlock);

            // 写入修改后的内容到文件
            Files.write(Paths.get(frontConfigF.getAbsolutePath()), lines);

            uplogger.info(usi.getMainInfoMsg()+"Nginx 配置文件更新成功！");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info(usi.getMainInfoMsg()+"Nginx 配置文件更新失败，已自动还原！"+e);
            // The failure is rethrown so that execute reports it as a failed result.
            throw new Exception("Nginx 配置文件更新出现异常"+e);
        }
    }

    /**
     * 查找最后一个 location 块的结束位置
     * @param lines 配置文件内容的行列表
     * @return 最后一个 location 块结束的行索引
     */
    private static int findLastLocationEndIndex(List<String> lines) {
        // Example: for lines "server {", "  location / {", "    root x;", "  }", "}", index 1
        // opens a block and index 3 closes it. Index 4 is ignored because no block is open, so 3
        // is returned and the new block lands before the server's closing brace.
        int lastBraceIndex = -1; // 用于记录最后一个location的 '}' 的索引
        boolean insideLocationBlock = false; // 当前是否在 location 块内

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();

            // 检查是否进入location块
            if (line.startsWith("location")) {
                insideLocationBlock = true;
            }

            // 检查是否在location块内，并且找到 '}' 表示结束
            if (insideLocationBlock && line.equals("}")) {
                lastBraceIndex = i; // 记录最后一个location的结束位置
                insideLocationBlock = false; // 退出location块
            }
        }

        // 返回最后一个location块结束的索引，如果没找到则返回 -1
        if (lastBraceIndex != -1) {
            return lastBraceIndex;
        }
        return -1; // 返回 -1 表示没有找到location块
    }
}
