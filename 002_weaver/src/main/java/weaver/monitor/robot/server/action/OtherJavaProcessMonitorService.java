package weaver.monitor.robot.server.action;

import cn.hutool.core.collection.CollectionUtil;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.entity.MemInfo;
import weaver.monitor.robot.core.util.UtilShell;

public class OtherJavaProcessMonitorService {

    /**
     * Runs "jstat -gc pid" with a 60000 ms timeout. Returns null if the output is blank or has no
     * value line after the header.
     */
    public static MemInfo getJvmInfoByCmd(String jdkPath, String pid) {
        List<String> cmds = CollectionUtil.newArrayList(Paths.get(jdkPath, "bin/jstat").toString(), "-gc", pid);
        String resp = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 60000, "");
        if(StringUtils.isNotBlank(resp)) {
            List<String> lines = CollectionUtil.newArrayList(resp.split("\n"));
            if(lines.size() > 1) {
                // Each field is parsed as a double and truncated to a long, so a GCT of "0.523"
                // seconds becomes 0. A non-numeric field throws NumberFormatException.
                List<Long> cmdRs = CollectionUtil.newArrayList(lines.get(1).trim().split("\\s+"))
                        .stream().map(s -> (long) Double.parseDouble(s)).collect(Collectors.toList());
                MemInfo memInfo = new MemInfo();
                // Survivor 区的容量与使用量由 S0、S1 两列相加得出
                memInfo.setSCommitted(cmdRs.get(0) + cmdRs.get(1));
                memInfo.setSUsed(cmdRs.get(2) + cmdRs.get(3));
                // Follows the jstat -gc column order. T takes the old-generation columns, and
                // indices 10 and 11 are skipped.
                memInfo.setECommitted(cmdRs.get(4));
                memInfo.setEUsed(cmdRs.get(5));
                memInfo.setTCommitted(cmdRs.get(6));
                memInfo.setTUsed(cmdRs.get(7));
                memInfo.setMc(cmdRs.get(8));;
                memInfo.setMu(cmdRs.get(9));

                memInfo.setYGC(cmdRs.get(12));;
                memInfo.setYGCT(cmdRs.get(13));;
                memInfo.setFGC(cmdRs.get(14));;
                memInfo.setFGCT(cmdRs.get(15));;
                memInfo.setCurrentTime(System.currentTimeMillis());
                return memInfo;
            }
        }
        return null;
    }

}
