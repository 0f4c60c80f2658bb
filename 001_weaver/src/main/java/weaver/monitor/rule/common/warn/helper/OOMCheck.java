/*
 * Decides whether one server's JVM shows an out-of-memory pattern by reading its JVM_MEM_INFO
 * samples from the last minute and checking two things: collections kept running, and
 * old-generation usage stayed high in every sample. isG1 looks at the server process command line
 * to pick the branch. The G1 branch uses the YGC counter and a configurable threshold, and the
 * other branch uses FGC with a fixed 0.96. The result is a WarnRawDataList that is flagged true
 * only when the alarm condition holds.
 */
package weaver.monitor.rule.common.warn.helper;

import cn.hutool.core.date.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class OOMCheck {
    // 数据库操作模板，供数据查询使用
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /* 定义日志 */
    private static final Logger logger = Logger.getLogger(OOMCheck.class);

    /**
     * jvm内存溢出检测
     */
    public static WarnRawDataList checkJvmOOM(ServerInfo serverInfo) {
        // 查询最近一分钟的jvm  gc情况，查询元数据sql
        String sql = "select FGC,INFO_TIME,OU,OC,YGC from JVM_MEM_INFO where INFO_TIME > ? AND SERVERID=? order by INFO_TIME asc";
        // 获取一分钟前的时间，并格式化
        long currentTime = System.currentTimeMillis();
        // Start of the one-minute window, formatted as text so it can be bound against INFO_TIME.
        String startTime = DateUtil.format(new Date(currentTime - 1000 * 60), "yyyy'-'MM'-'dd' 'HH:mm:ss");
        /* 查询数据库，获取最近一分钟的jvm 垃圾回收信息 */
        List<Map<String, Object>> fgcs = jdbcTemplate.queryForList(sql, new Object[]{startTime, serverInfo.getId()});
        try {
            // With no rows, the get(0) calls below would fail, so the check is skipped and a
            // non-alarm result is returned.
            if (fgcs.size() == 0) {
                logger.error("服务{}未查询到jvm数据，告警跳过", serverInfo.getIpPortServerName());
                return WarnRawDataList.newWarnRawDataList(false);
            }

            // G1回收器单独判断，阈值可配置
            boolean isG1 = isG1(serverInfo);
            if (isG1) {
                // Defaults to 0.95. A non-numeric setting throws, and the catch below turns that
                // into a false result.
                double threshold = Double.parseDouble(SystemSetting.getProperty("g1Threshold", "0.95"));
                // The G1 branch compares the YGC column.
                int ygcStart = Integer.parseInt("" + fgcs.get(0).get("YGC"));
                // Rows come back in ascending INFO_TIME order, so last minus first is the count of
                // collections in the window. For example, YGC 10 then 12 gives 2, which passes the
                // next check.
                int ygcEnd = Integer.parseInt("" + fgcs.get(fgcs.size() - 1).get("YGC"));
                // 一分钟内前后两次ygc触发时老年代占比都很高
                if (ygcEnd - ygcStart >= 2) {
                    int OOMcount = 0;
                    for (Map<String, Object> fgc : fgcs) {
                        // Old-generation occupancy is OU divided by OC. For example, OU 960 and OC
                        // 1000 give 0.96, which exceeds 0.95 here but not the 0.96 used in the
                        // non-G1 branch.
                        double op = Double.parseDouble(fgc.get("OU") + "") / Double.parseDouble(fgc.get("OC") + "");
                        if (op > threshold) {
                            OOMcount++;
                        }
                    }
                    // Every sample in the window must be above the threshold, so a single lower
                    // sample cancels the alarm.
                    if (OOMcount == fgcs.size()) {
                        return WarnRawDataList.newWarnRawDataList(true);
                    }
                }

                return WarnRawDataList.newWarnRawDataList(false);
            }


            // The non-G1 path repeats the G1 logic, using the FGC counter and a strict 0.96
            // cutoff.
            int fgcStart = Integer.parseInt("" + fgcs.get(0).get("FGC"));
            int fgcEnd = Integer.parseInt("" + fgcs.get(fgcs.size() - 1).get("FGC"));

            // 一分钟内前后两次fgc触发时老年代占比都很高
            if (fgcEnd - fgcStart >= 2) {
                int OOMcount = 0;
                for (Map<String, Object> fgc : fgcs) {
                    double op = Double.parseDouble(fgc.get("OU") + "") / Double.parseDouble(fgc.get("OC") + "");
                    if (op > 0.96) {
                        OOMcount++;
                    }
                }
                if (OOMcount == fgcs.size()) {
                    return WarnRawDataList.newWarnRawDataList(true);
                }
            }
        } catch (Exception e) {
            /*抓取异常，只打印日志不做处理*/
            logger.error("内存溢出告警检查异常", e);
        }
        // Reached when fewer than two collections ran, when any sample was at or below the cutoff,
        // or after a caught exception.
        return WarnRawDataList.newWarnRawDataList(false);
    }

    /**
     * Returns true only when the process matching the server's pid has a command line containing
     * UseG1GC. A new container deployment, no matching process, or a blank command line all return
     * false.
     */
    private static boolean isG1(ServerInfo serverInfo) throws RobotStatusException {
        //容器部署默认按非G1回收器处理
        if (ContainerUtil.isNewContainerDeploy()) {
            return false;
        }
        List<OSProcessSimple> osProcessSimples = OshiScanHelper.getOsProcesses(serverInfo.getMachineInfo());
        // Matching is by equal process ID. If several processes match, only the first is
        // inspected.
        List<OSProcessSimple> findOsProcess = osProcessSimples.stream().filter(osProcessSimple -> osProcessSimple.getProcessID().equals(serverInfo.getPid())).collect(Collectors.toList());
        if (findOsProcess.size() == 0) {
            logger.error("{}为找到服务进程信息，默认非G1回收器", serverInfo.getIpPortServerName());
            return false;
        }
        OSProcessSimple serverOsProcess = findOsProcess.get(0);
        if (StringUtils.isNotBlank(serverOsProcess.getCommandLine())) {
            return serverOsProcess.getCommandLine().contains("UseG1GC");
        }
        return false;
    }

}
