/*
 * getData delegates the cache-directory disk check for one machine to GenDirDiskCheckHelper,
 * passing the machine's id and the highLimitValue threshold, and wraps the result as warning data.
 * The other methods compute disk usage as a percentage. getRobotDisUsage asks the robot service on
 * the machine over HTTP. getDiskUsage picks the filesystem root that covers a local path, and
 * getDisk derives used space from its total and free bytes.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.GenDirDiskCheckHelper;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 项目缓存盘数据采集
 */

public class DiskSystemGenDirWarnData implements WarnData {

    private static Logger logger = Logger.getLogger(DiskSystemGenDirWarnData.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // conditions must hold highLimitValue as a BigDecimal; any other type throws
        // ClassCastException.
        BigDecimal highLimitValue = (BigDecimal) conditions.get("highLimitValue");
        logger.debug("diskinfo:DiskSystemGenDirWarnData-start");
        // The machine id is read under the key named by the data source's condition fields; that
        // entry must exist or toString throws.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(conditions.get(monitorDataSource.getConditionFields()).toString());
        return WarnRawDataList.newWarnRawDataList(GenDirDiskCheckHelper.checkGenDirDisk(machineInfo.getId(), highLimitValue));
    }


    private static Double getRobotDisUsage(MachineInfo machineInfo, String dirPath) {
        Map<String, Object> rq = new HashMap<>();
        rq.put("dirPath", dirPath);
        String url = "getDiskUsage";
        // Posts dirPath to the getDiskUsage endpoint of e-monitor-robot-server at the machine's
        // IP.
        String resp = HttpClient.doPostSecurity(url, "e-monitor-robot-server", machineInfo.getIp(), rq);
        if (resp != null) {
            resp = resp.trim();
            JSONObject jsonObject = new JSONObject(resp);
            int status = jsonObject.getInt("status");
            // Only status 1 yields the usage value. A null response or any other status gives
            // null, while a malformed JSON body throws from the org.json parser.
            if (status == 1) {
                return jsonObject.getDouble("data");
            }
        }
        return null;
    }

    /**
     * Returns used percent for the root holding dirPath, or null if anything throws. Order of
     * choice: a root equal to dirPath; else the first non-"/" root that prefixes it; else "/". For
     * example, with roots C:\ and D:\, D:\gen resolves to D:\.
     */
    public Double getDiskUsage(String dirPath) {
        try {
            List<File> files = new ArrayList<>(Arrays.asList(File.listRoots()));
            if (files.stream().anyMatch(file -> file.getAbsolutePath().equals(dirPath))) {
                return getDisk(dirPath);
            } else {
                List<File> notGens = files
                        .stream()
                        .filter(file -> !file.getAbsolutePath().equals("/"))
                        .filter(file -> dirPath.startsWith(file.getAbsolutePath()))
                        .collect(Collectors.toList());
                if (notGens.size() > 0) {
                    return getDisk(notGens.get(0).getAbsolutePath());
                } else
                    return getDisk(new File("/").getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Used-space percentage of the partition that holds dirPath.
     */
    private static Double getDisk(String dirPath) {
        File genDir = new File(dirPath);
        BigDecimal totalSpace = new BigDecimal(genDir.getTotalSpace());
        // Bytes become MiB by dividing by 1024 twice; since 1024 is a power of two,
        // BigDecimal.divide never needs rounding here and cannot throw.
        totalSpace = totalSpace.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        BigDecimal freeSpace = new BigDecimal(genDir.getFreeSpace());
        freeSpace = freeSpace.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        double total = totalSpace.setScale(2, RoundingMode.HALF_UP).doubleValue();
        double free = freeSpace.setScale(2, RoundingMode.HALF_UP).doubleValue();
        // Both values are rounded to two decimals first. For example, total 100.00 and free 25.00
        // give (100 − 25) × 100 / 100 = 75.0.
        double result = (total - free) * 100 / total;
        logger.info(genDir.getAbsolutePath() + "----------usage----" + result);
        return result;
    }

}
