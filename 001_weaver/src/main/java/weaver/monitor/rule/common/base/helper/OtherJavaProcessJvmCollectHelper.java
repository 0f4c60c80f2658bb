/*
 * Fetches garbage-collection memory figures for a Java process on a monitored machine, identified
 * by machine address and process id. On the master monitor host it runs jstat -gc locally and maps
 * the columns into MemInfo. On any other host it asks the robot service there through a secured
 * HTTP post and maps the data object of the JSON reply. Unknown machines, blank replies and reply
 * parse failures yield null.
 */
package weaver.monitor.rule.common.base.helper;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.UtilShell;

/**
 * 获取其他java进程的jvm采集信息helper
 *
 */
public class OtherJavaProcessJvmCollectHelper {
    private static final Logger logger = Logger.getLogger(OtherJavaProcessJvmCollectHelper.class);

    /**
     * 获取其他java进程的jvm信息
     *
     * @param ip  机器ip
     * @param pid 进程id
     * @return jvm信息
     */
    public static MemInfo getJvmInfo(String ip, String pid) {
        // An address with no known machine returns null before any command or request is made.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfo == null) {
            return null;
        }

        // 监控主机直接在本地执行jstat获取
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            return getLocalJvmInfoByCmd(machineInfo.getJdkHome(), pid);
        }

        // 其他机器走远程接口获取
        Map<String, Object> rq = new HashMap<>();
        rq.put("pid", pid);
        // Posts {"pid": pid} to the getMemInfo endpoint of e-monitor-robot-server at the machine's
        // address. A blank reply falls through to null.
        String resp = HttpClient.doPostSecurity("getMemInfo", "e-monitor-robot-server", machineInfo.getIp(), rq);
        if (StringUtils.isNotBlank(resp)) {
            try {
                // 先去字符串空白字符
                resp = resp.trim();
                // 使用FastJSON将字符串转换为JSONObject
                JSONObject jsonObject = JSON.parseObject(resp);
                // 获取data对象
                JSONObject data = jsonObject.getJSONObject("data");
                // A reply without a data object leaves data null and throws here; the catch logs
                // this and the method returns null.
                MemInfo memInfo = data.toJavaObject(MemInfo.class);
                return memInfo;
            } catch (Exception e) {
                logger.error("获取其他java进程jvm信息失败,pid={}", pid, e);
            }
        }
        return null;
    }

    /**
     * 根据pid获取本地java进程的jvm信息
     *
     * @param jdkPath jdk路径
     * @param pid     进程id
     * @return jvm信息
     */
    private static MemInfo getLocalJvmInfoByCmd(String jdkPath, String pid) {
        // Builds <jdkHome>/bin/jstat -gc <pid> from the machine's configured JDK home.
        List<String> cmds = CollectionUtil.newArrayList(Paths.get(jdkPath, "bin/jstat").toString(), "-gc", pid);
        String resp = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 60000, "");
        if (StringUtils.isNotBlank(resp)) {
            List<String> lines = CollectionUtil.newArrayList(resp.split("\n"));
            if (lines.size() > 1) {
                List<Long> cmdRs = CollectionUtil.newArrayList(lines.get(1).trim().split("\\s+")).stream().map(s -> (long) Double.parseDouble(s))
                        .collect(Collectors.toList());
                MemInfo memInfo = new MemInfo();
                // Follows the jstat -gc column order S0C S1C S0U S1U EC EU OC OU MC MU CCSC CCSU
                // YGC YGCT FGC FGCT. Both survivor spaces are summed, the old generation fills the
                // T fields, and the two compressed class columns at indexes 10 and 11 are skipped.
                memInfo.setSCommitted(cmdRs.get(0) + cmdRs.get(1));
                memInfo.setSUsed(cmdRs.get(2) + cmdRs.get(3));
                memInfo.setECommitted(cmdRs.get(4));
                memInfo.setEUsed(cmdRs.get(5));
                memInfo.setTCommitted(cmdRs.get(6));
                memInfo.setTUsed(cmdRs.get(7));
                memInfo.setMc(cmdRs.get(8));
                memInfo.setMu(cmdRs.get(9));
                memInfo.setYGC(cmdRs.get(12));
                memInfo.setYGCT(cmdRs.get(13));
                memInfo.setFGC(cmdRs.get(14));
                memInfo.setFGCT(cmdRs.get(15));
                // Stamped with local wall-clock time in milliseconds.
                memInfo.setCurrentTime(System.currentTimeMillis());
                return memInfo;
            }
        }
        return null;
    }
}
