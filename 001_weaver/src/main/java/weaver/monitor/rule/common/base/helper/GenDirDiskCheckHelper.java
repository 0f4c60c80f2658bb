/*
 * Checks how full the "/" and "/tmp" disks of a monitored machine are and builds a warning text
 * when a limit is crossed. One check compares a used percentage against a ceiling, and the other
 * compares free gigabytes against a floor. The master monitor reads its own disks through File.
 * Any other machine is asked over an HTTP POST to the robot service, which answers with JSON
 * holding status and data. Both checks return null when the JVM runs on Windows or when nothing
 * crosses the limit.
 */
package weaver.monitor.rule.common.base.helper;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * <p>
 * <b>文件描述：</b><br/>
 * 这个工具类提供了几个方法来检查机器根目录磁盘的使用情况。
 * </p>
 * <p>
 * <b>文件使用说明：</b><br/>
 * 该工具类只提供静态方法，构造器为私有且调用时抛出异常，不能实例化。
 * </p>
 */
public final class GenDirDiskCheckHelper {
    private static Logger logger = Logger.getLogger(GenDirDiskCheckHelper.class);

    /**
     * 用于检查机器根目录磁盘的使用情况，并根据设置的高限制值判断是否超出限制
     * @param machineId 机器的id
     * @param highLimitValue 磁盘占用率的高限制值,为BigDecimal类型
     * @return 磁盘的使用情况
     */
    public static String checkGenDirDisk(String machineId, BigDecimal highLimitValue) {

        // This tests the OS of the JVM running this code, not of the target machine, so remote
        // machines also go unchecked on a Windows host.
        if (SystemUtils.IS_OS_WINDOWS) {
            return null;
        }

        logger.debug("diskinfo:DiskSystemGenDirWarnData-start");

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        Double genUse;
        Double tmpUse;
        // Only the master monitor is measured through the local file system; every other machine
        // is measured through the robot service, whose failures come back as null.
        if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
            genUse = getDiskUsage("/");
            tmpUse = getDiskUsage("/tmp");
        }else{
            genUse = getRobotDisUsageProportion(machineInfo, "/");
            tmpUse = getRobotDisUsageProportion(machineInfo, "/tmp");
        }

        StringBuilder rs = new StringBuilder();


        if (genUse != null) {
            // The double is rounded half up to two places before comparing, for example 85.456
            // becomes 85.46, which exceeds a limit of 85; a value equal to the limit raises no
            // warning.
            BigDecimal gen = new BigDecimal(genUse);
            gen = gen.setScale(2, BigDecimal.ROUND_HALF_UP);
            if (gen.compareTo(highLimitValue) > 0) {
                rs.append("服务器/根目录磁盘占用过高").append(gen).append("%");
            }
        }

        // An equal /tmp reading is taken to mean the same disk as "/", so it is not reported
        // twice; a null genUse still lets /tmp be checked, because equals(null) is false.
        if (tmpUse != null && !tmpUse.equals(genUse)) {
            BigDecimal tmp = new BigDecimal(tmpUse);
            tmp = tmp.setScale(2, BigDecimal.ROUND_HALF_UP);
            if (tmp.compareTo(highLimitValue) > 0) {
                if(rs.length() > 0){
                    rs.append(",");
                }
                rs.append("服务器/tmp目录磁盘占用过高！").append(tmp).append("%");
            }
        }

        // An empty builder means neither directory crossed the limit, reported as null rather than
        // an empty string.
        return rs.length() == 0 ? null : rs.toString();
    }

    /**
     * 用于检查根目录磁盘的剩余空间是否低于阈值
     * @param machineId 机器的id
     * @param threshold 剩余空间阈值
     *
     * @return 返回一个字符串，描述服务器磁盘剩余空间不足。如果根目录或"/tmp"目录中有磁盘剩余空间不足，将返回相应的描述；如果所有目录磁盘剩余空间都大于等于阈值，将返回null
     *         如果发生异常，将返回null
     */
    public static String checkGenDirDiskFree(String machineId, Integer threshold){
        if (SystemUtils.IS_OS_WINDOWS) {
            return null;
        }

        try {

            logger.debug("diskinfo:DiskSystemGenDirWarnData-start");

            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Double genFree;
            Double tmpFree;

            //主机特殊处理
            if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
                genFree = getDiskFree("/");
                tmpFree = getDiskFree("/tmp");
            }else{
                genFree = getRobotFree(machineInfo, "/");
                tmpFree = getRobotFree(machineInfo, "/tmp");
            }

            StringBuilder rs = new StringBuilder();

            if (genFree != null) {
                BigDecimal gen = new BigDecimal(genFree);
                gen = gen.setScale(2, BigDecimal.ROUND_HALF_UP);
                // The threshold is in gigabytes and the test is strictly below it, so 9.996 G
                // rounds to 10.00 and raises no warning against a threshold of 10.
                if (gen.compareTo(new BigDecimal(threshold)) < 0) {
                    rs.append("服务器/根目录磁盘剩余空间不足").append(threshold).append("G，剩余").append(gen).append("G");
                }
            }

            // Unlike the usage check, /tmp is reported here only when the root reading also
            // succeeded.
            if (tmpFree != null && genFree != null && !genFree.equals(tmpFree)) {
                BigDecimal tmp = new BigDecimal(tmpFree);
                tmp = tmp.setScale(2, BigDecimal.ROUND_HALF_UP);
                if (tmp.compareTo(new BigDecimal(threshold)) < 0) {
                    if(rs.length() > 0){
                        rs.append(",");
                    }
                    rs.append("服务器/tmp目录磁盘剩余空间不足").append(threshold).append("G，剩余").append(tmp).append("G");
                }
            }

            return rs.length() == 0 ? null : rs.toString();
        } catch (Exception e) {
            logger.error("检查根目录磁盘异常", e);
            return null;
        }
    }

    /**
     * 此方法为通过远程机器获取指定路径的磁盘占用率。
     * @param dirPath  需要获取磁盘占用率的路径。
     *
     * @return  指定路径的磁盘占用率，返回Double类型，获取失败时返回null。
     */
    private static Double getRobotDisUsageProportion(MachineInfo machineInfo, String dirPath) {
        Map<String, Object> rq = new HashMap<>();
        rq.put("dirPath", dirPath);
        // A null response means the call produced nothing; the body is trimmed before parsing so
        // surrounding whitespace does not break the JSON.
        String resp = HttpClient.doPostSecurity("getDiskUsage", "e-monitor-robot-server", machineInfo.getIp(), rq);
        try {
            if (resp == null) {
                return null;
            }
            resp = resp.trim();
            JSONObject jsonObject = new JSONObject(resp);
            // A missing or non-numeric status or data key throws JSONException, which the catch
            // turns into null just like a status other than 1.
            int status = jsonObject.getInt("status");
            if (status != 1) {
                return null;
            }

            return jsonObject.getDouble("data");
        } catch (Exception e) {
            logger.error("检查根路径磁盘异常：" + machineInfo.getIp() + "，resp:" + resp, e);
            return null;
        }
    }


    /**
     * 用于通过远程机器获取指定路径的磁盘剩余空间大小，单位为G
     *
     * @param dirPath 指定路径
     * @return Double类型，磁盘剩余空间大小，如果读取不到磁盘则返回null
     */
    private static Double getRobotFree(MachineInfo machineInfo, String dirPath){
        Map<String, Object> rq = new HashMap<>();
        rq.put("dirPath", dirPath);
        String resp = HttpClient.doPostSecurity("getDiskFree", "e-monitor-robot-server", machineInfo.getIp(), rq);
        try {
            // Blank responses are rejected here, while getRobotDisUsageProportion only rejects
            // null and lets a blank body fail in the JSON parser and reach its catch.
            if (!StringUtils.isNotBlank(resp)) {
                return null;
            }
            resp = resp.trim();

            JSONObject jsonObject = new JSONObject(resp);
            int status = jsonObject.getInt("status");
            if (status != 1) {
                return null;
            }

            return jsonObject.getDouble("data");
        } catch (Exception e) {
            logger.error("检查根路径磁盘异常：" + machineInfo.getIp() + "，resp:" + resp, e);
            return null;
        }
    }


    /**
     * 获取相应路径的磁盘占用率，以百分数表示。
     * @param dirPath 需要获取磁盘占用率的路径。
     *
     * @return 如果dirPath路径为根路径，则方法返回dirPath路径所在磁盘的磁盘占用率；
     *         否则，方法返回dirPath路径所在磁盘的磁盘占用率。
     *         若 dirPath参数为"/"，则返回根目录所在的磁盘的占用率。
     *         如果获取磁盘列表时发生错误，则返回null。
     */
    public static Double getDiskUsage(String dirPath) {
        try {
            List<File> files = new ArrayList<File>(Arrays.asList(File.listRoots()));
            // A path that is itself a file-system root, such as "/", is measured directly.
            if (files.stream().anyMatch((file) -> file.getAbsolutePath().equals(dirPath))) {
                return getDirDiskProportion(dirPath);
            } else {
                // "/" is left out because every absolute Unix path starts with it. The first other
                // root that prefixes dirPath wins, in listRoots order. If none matches, the disk
                // holding dirPath is read, or the "/" disk when dirPath does not exist.
                List<File> notGens = files.stream().filter((file) -> !file.getAbsolutePath().equals("/"))
                        .filter((file) -> dirPath.startsWith(file.getAbsolutePath())).collect(Collectors.toList());
                if (notGens.size() > 0) {
                    return getDirDiskProportion(notGens.get(0).getAbsolutePath());
                } else {
                    // If dirPath does not exist, the root "/" disk is measured instead.
                    return getDirDiskProportion(new File(dirPath).exists() ? dirPath : new File("/").getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // Failures go to standard error instead of the class logger, and the caller gets null.
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 用于获取指定路径的磁盘剩余空间大小，单位为G
     *
     * @param dirPath 指定路径
     * @return Double类型，磁盘剩余空间大小，如果读取不到磁盘则返回null
     */
    public static Double getDiskFree(String dirPath) {
        try {
            List<File> files = new ArrayList<File>(Arrays.asList(File.listRoots()));
            if (files.stream().anyMatch((file) -> file.getAbsolutePath().equals(dirPath))) {
                return getDirDiskFree(dirPath);
            } else {
                // Same root resolution as getDiskUsage; for "/tmp" on a system whose only root is
                // "/", no other root matches, so the existing /tmp path itself is measured.
                List<File> notGens = files.stream().filter((file) -> !file.getAbsolutePath().equals("/"))
                        .filter((file) -> dirPath.startsWith(file.getAbsolutePath())).collect(Collectors.toList());
                if (notGens.size() > 0) {
                    return getDirDiskFree(notGens.get(0).getAbsolutePath());
                } else {
                    return getDirDiskFree(new File(dirPath).exists() ? dirPath : new File("/").getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 用于获取指定路径的磁盘剩余空间和总空间，之后计算磁盘占用率，并返回占用率。
     *
     * @param dirPath 指定路径
     *
     * @return 指定路径的磁盘占用率（单位：%）
     */
    private static Double getDirDiskProportion(String dirPath) {
        File genDir = new File(dirPath);
        BigDecimal totalSpace = new BigDecimal(genDir.getTotalSpace());
        // Dividing an integer byte count by 1024 always ends in a finite decimal, so divide
        // without a scale cannot throw here; the megabyte unit cancels out in the ratio.
        totalSpace = totalSpace.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        BigDecimal freeSpace = new BigDecimal(genDir.getFreeSpace());
        freeSpace = freeSpace.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        double total = totalSpace.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double free = freeSpace.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // With 100000 MB total and 25000 MB free this gives 75000 * 100 / 100000 = 75.0 percent; a
        // zero total yields NaN from the double division.
        double result = (total - free) * 100D / total;
        logger.info(genDir.getAbsolutePath() + "----------usage----" + result);
        return result;
    }


    /**
     * 用于获取指定路径的磁盘剩余空间大小，单位为G
     *
     * @param dirPath 指定路径
     * @return 指定路径的磁盘剩余空间大小，单位为G
     */
    private static Double getDirDiskFree(String dirPath) {

        File genDir = new File(dirPath);
        BigDecimal freeSpace = new BigDecimal(genDir.getFreeSpace());
        // Three exact divisions by 1024 turn bytes into gigabytes, so 10737418240 bytes gives
        // 10.00.
        freeSpace = freeSpace.divide(new BigDecimal(1024)).divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        double free = freeSpace.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        logger.info(genDir.getAbsolutePath() + "----------free----" + free);
        return free;
    }

    // 防止外部调用该类的构造器创建对象
    private GenDirDiskCheckHelper() {
        // Throwing also stops instantiation through reflection that makes the private constructor
        // accessible.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
