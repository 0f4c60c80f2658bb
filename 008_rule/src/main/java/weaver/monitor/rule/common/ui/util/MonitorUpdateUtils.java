/*
 * Downloads and unpacks update packages for the monitor. updateMonitor either downloads the zip
 * for a version the caller names or, when none is named, asks checkMonitorVersion whether the
 * published latest version is newer than the newest MASTER_ROBOT row in the version log table.
 * That check stores the latest version in a static field, and updateMonitor then reads it to build
 * the download URL, so the two must run in that order. Outcomes and user-facing messages go back
 * through the DTO's versionStatus and message, and unzipPackage extracts a package with the system
 * unzip command.
 */
package weaver.monitor.rule.common.ui.util;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.monitorX.bean.MonitorVersionDTO;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.ui.dto.UpdateMonitorDTO;
import weaver.monitor.rule.common.ui.services.MasterMonitorService;
import weaver.monitor.rule.common.util.HttpDownloadUtil;
import weaver.monitor.rule.common.util.MonitorVersionUtils;

import weaver.monitor.util.SpringContextUtil;

public class MonitorUpdateUtils {
    /**
     * The mapper is looked up once, during class initialisation.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    private static final Logger logger = Logger.getLogger(MonitorUpdateUtils.class);
    private static MasterMonitorService masterMonitorService = new MasterMonitorService();
    /**
     * This is the download directory, an updateMasterAndAgent folder under the web app root; the
     * path ends with a separator.
     */
    private static String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;
    /**
     * Shared state: checkMonitorVersion writes it and updateMonitor reads it, so concurrent calls
     * see whichever value was written last.
     */
    private static String latestVersion;

    /**
     * 解压升级包
     */
    public static void unzipPackage(String fileName, String masterPackagePath, String monitorDir) {
        // -o overwrites existing files without prompting, so extraction never waits for input; the
        // archive path is joined with / on every platform.
        ProcessBuilder builder = new ProcessBuilder("unzip", "-o", masterPackagePath + "/" + fileName, "-d", monitorDir);
        builder.redirectErrorStream(true);
        // Merged output goes to this JVM's own stdout, so no unread pipe can fill up and block
        // waitFor.
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        try {
            Process process = builder.start();
            int exitCode = process.waitFor();
            // A non-zero exit, a start failure or an interrupt each becomes an
            // IllegalStateException, so callers get an unchecked error.
            if (exitCode != 0) {
                logger.info("解压升级包失败，退出码：" + exitCode);
                throw new IllegalStateException("解压升级包失败，退出码：" + exitCode);
            }
        } catch (IOException e) {
            logger.info("解压升级包失败：" + e.getMessage());
            throw new IllegalStateException("解压升级包失败：" + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // higher up can still see it.
            Thread.currentThread().interrupt();
            logger.info("解压升级包被中断");
            throw new IllegalStateException("解压升级包被中断", e);
        }
    }

    /**
     * @param updateMonitorDTO
     * @return String
     * @description 下载包
     */
    public static String updateMonitor(UpdateMonitorDTO updateMonitorDTO) {
        // The status stays true unless a branch below sets a message. A failed download of an
        // explicitly named version returns null with the status still true.
        updateMonitorDTO.setVersionStatus(true);
        // An explicit version skips the newer-version check and downloads that package directly.
        if (!StringUtils.isEmpty(updateMonitorDTO.getMonitorVersion())) {
            String nameFile = null;
            nameFile = HttpDownloadUtil.downloadFile("https://monitor-ow.vendor.example/jiagou/e-monitor-update-" + updateMonitorDTO.getMonitorVersion() + ".zip", masterAndAgentPackagePath, updateMonitorDTO.getTargetPage());
            if (nameFile == null) {
                logger.info("定时版本升级，获取版本文件失败");
                return nameFile;
            }
            logger.info("定时版本升级，开始升级");
            return nameFile;
        }
        // This call sets latestVersion, which the URL below reads.
        if (checkMonitorVersion()) {
            String nameFile = null;
            nameFile = HttpDownloadUtil.downloadFile("https://monitor-ow.vendor.example/jiagou/e-monitor-update-" + latestVersion + ".zip", masterAndAgentPackagePath, updateMonitorDTO.getTargetPage());
            if (nameFile == null) {
                logger.info("定时版本升级，获取版本文件失败");
                updateMonitorDTO.setVersionStatus(false);
                updateMonitorDTO.setMessage("升级包下载失败，请联系管理员");
                return nameFile;
            }
            logger.info("定时版本升级，开始升级");
            return nameFile;
        } else {
            updateMonitorDTO.setVersionStatus(false);
            updateMonitorDTO.setMessage("运维平台版本已是最新版本,无需升级");
            return null;
        }
    }

    /**
     * @description 版本比对
     * @return Boolean
     */
    public static Boolean checkMonitorVersion() {
        // Returns false without querying the table when no latest version is published.
        MonitorVersionDTO version = MonitorVersionUtils.getVersion();
        if (StringUtils.isEmpty(version.getLatestVersion())) {
            return false;
        }
        // 记录最新版本号，并查询数据库中的版本记录
        latestVersion = version.getLatestVersion();
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("monitor_type", "MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);
        // Rows are ordered newest first by update_time; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        MonitorVersionLogs monitorVersionLog = monitorVersionLogs.get(0);

        // 获取当前版本号
        String beforeVersion = monitorVersionLog.getVersion();
        // Each version string is read after its first V, cut at -RC and split on dots into numeric
        // parts. For example, V10.0.2304.01-RC3 gives 10, 0, 2304, 1. A part that a comparison
        // reaches must exist and parse as an int.
        String[] beforeVersionvs = beforeVersion.split("V");
        String[] beforeVersionsplit = beforeVersionvs[1].split("-RC");
        String[] beforeVersionsplit1 = beforeVersionsplit[0].split("\\.");
        String[] vs = latestVersion.split("V");
        String[] split = vs[1].split("-RC");
        String[] split1 = split[0].split("\\.");

        // 开始比较版本号
        if (Integer.parseInt(beforeVersionsplit1[0]) < Integer.parseInt(split1[0])) {
            return true;
        } else {
            if (Integer.parseInt(beforeVersionsplit1[0]) == Integer.parseInt(split1[0])) {
                if (Integer.parseInt(beforeVersionsplit1[1]) < Integer.parseInt(split1[1])) {
                    return true;
                } else {
                    if (Integer.parseInt(beforeVersionsplit1[1]) == Integer.parseInt(split1[1])) {
                        if (Integer.parseInt(beforeVersionsplit1[2]) < Integer.parseInt(split1[2])) {
                            return true;
                        } else {
                            if (Integer.parseInt(beforeVersionsplit1[2]) == Integer.parseInt(split1[2])) {
                                if (Integer.parseInt(beforeVersionsplit1[3]) < Integer.parseInt(split1[3])) {
                                    return true;
                                } else {
                                    logger.info("定时版本升级，低版本过滤");
                                    return false;
                                }
                            } else {
                                logger.info("定时版本升级，低版本过滤");
                                return false;
                            }
                        }
                    } else {
                        logger.info("定时版本升级，低版本过滤");
                        return false;
                    }
                }
            } else {
                logger.info("定时版本升级，低版本过滤");
                return false;
            }
        }
    }

}
