/*
 * Checks that a non-Windows machine has a UTF-8 locale installed and set as its default, and
 * returns a warning message when it doesn't; a null result means there is nothing to report. On
 * the master monitor machine, the locale commands run locally and the default-locale files are
 * read from local disk. For any other machine, the same commands go over HTTP to the robot agent
 * at the machine's IP, and the JSON reply's "data" array of output lines is parsed. The first
 * command whose output shows a UTF-8 locale decides the outcome: the default configuration is
 * checked next, and if no command matches, a missing-charset warning is returned.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class ServerCharsetWarning implements WarnData {
    private static Logger logger = Logger.getLogger(DiskWarnData.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        //Windows系统不检查
        if (SystemUtil.getOsInfo().isWindows()) {
            return null;
        }
        logger.debug("server_charset_info:start");
        WarnRawDataList rs = WarnRawDataList.newWarnRawDataList();
        // The machine id is read from conditions under the key named by the data source's
        // condition field; that entry must be present, or toString on null throws.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(conditions.get(monitorDataSource.getConditionFields()).toString());

        // Either a zh_CN or an en_US UTF-8 locale satisfies the check; grep trims the output to
        // the relevant lines.
        List<String> cmdList = CollUtil.newArrayList("locale -a|grep zh_CN", "locale -a|grep en_US");
        String ip = machineInfo.getIp();
        // 查询编码信息
        // 监控服务器检测逻辑
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            for (String cmd : cmdList) {
                List<String> strings = CommandUtil.execSystemCommand(cmd, true);
                // Output lines are joined into one lowercase string so that contains() can match
                // anywhere, e.g. ["en_US.utf8", "en_US"] becomes "en_us.utf8 en_us", which passes.
                String str = ArrayUtil.join(strings.toArray(), " ").trim();
                str = str.toLowerCase();
                // Once a command's output matches, the method returns, so later commands in the
                // list are not run.
                if (checkValidEncoding(str)) {
                    if (checkDefaultEncoding()){
                        return null;
                    }
                    rs.addData(ip + " 服务器默认编码应设置为en_US.UTF-8"); // 如果找到有效编码，退出循环
                    return rs;
                }
            }
            // Reached only when neither command's output mentions a UTF-8 locale.
            rs.addData(ip + " 服务器缺少en_US.UTF-8字符集");
            return rs;
        }

        // 执行代理检测逻辑
        for (String cmd : cmdList) {
            Map<String, Object> params = new HashMap<String, Object>();
            // 构建参数map
            params.put("command", cmd);
            // A blank reply is treated as the agent being unreachable, so the method throws
            // instead of producing a warning.
            String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 889032704, 889032704);
            if(StringUtils.isBlank(resp)){
                throw new RuntimeException(ip + "代理连通异常") ;
            }
            JSONObject result = JSON.parseObject(resp);
            // Unlike the local path, each returned line is tested on its own rather than as one
            // joined string.
            List<String> lines = result.getJSONArray("data").toJavaList(String.class) ;
            for (String line : lines) {
                line = line.trim().toLowerCase();
                if (checkValidEncoding(line)) {
                    //判断全局
                    if (checkRemoteDefaultEncoding(ip)){
                        return null;
                    }
                    rs.addData(ip+" 服务器默认编码应设置为en_US.UTF-8");
                    return rs;
                }
            }
        }
        rs.addData(ip+" 服务器缺少en_US.UTF-8字符集");
        return rs;
    }

    /**
     * Accepts both the "utf-8" and "utf8" spellings, but matches only lowercase text, so every
     * caller lowercases first.
     */
    private static boolean checkValidEncoding(String str) {
        return str.contains("en_us.utf-8") || str.contains("en_us.utf8") || str.contains("zh_cn.utf-8") || str.contains("zh_cn.utf8");
    }

    /**
     * Each file that exists must mention a UTF-8 locale; missing files are skipped, so if neither
     * file exists the result is true.
     */
    private static boolean checkDefaultEncoding() {
        String config1 = "/etc/locale.conf";
        String config2 = "/etc/default/locale";

        // 检查 config1
        if (FileUtil.exist(config1)) {
            String line = FileUtil.readUtf8String(config1);
            line = line.trim().toLowerCase();
            if (!checkValidEncoding(line)) {
                return false;
            }
        }

        // 检查 config2
        if (FileUtil.exist(config2)) {
            String line = FileUtil.readUtf8String(config2);
            line = line.trim().toLowerCase();
            if (!checkValidEncoding(line)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as checkDefaultEncoding, but the default locale files are read on the machine at
     * the given IP through the robot agent.
     */
    private static boolean checkRemoteDefaultEncoding(String ip) {
        for (String config : new String[]{"/etc/locale.conf", "/etc/default/locale"}) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("command", "if [ -f " + config + " ]; then echo exists; cat " + config + "; fi");
            String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 889032704, 889032704);
            if (StringUtils.isBlank(resp)) {
                throw new RuntimeException(ip + "代理连通异常");
            }
            List<String> lines = JSON.parseObject(resp).getJSONArray("data").toJavaList(String.class);
            // The shell prints "exists" and the contents only when the file is present, so an
            // empty list means the file is absent and is skipped; otherwise the joined output must
            // contain a UTF-8 locale.
            if (!lines.isEmpty() && !checkValidEncoding(ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase())) {
                return false;
            }
        }
        return true;
    }
}
